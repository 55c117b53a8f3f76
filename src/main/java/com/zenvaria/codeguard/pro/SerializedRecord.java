/*
 * Reads and writes a tab-separated record of status, label, creation time and counter, ending in
 * an EOD token. A null string makes a fresh record with status 1, the device id and the current
 * time. Any record whose status is not 1 is reset to -1 values and an empty label.
 */
package com.zenvaria.codeguard.pro;

import java.util.StringTokenizer;

public final class SerializedRecord {
	long status;
	String label;
	long createdAt;
	long counter;

	public SerializedRecord(String sParsed) {
		reset();
		if (sParsed == null) {
			status = 1;
			label = CgApplication.getInstance().getAndroidDeviceId();
			createdAt = System.currentTimeMillis();
			counter = 0;
		} else {
			parse(sParsed);
		}
		if (!isValid()) {
			reset();
		}
	}

	private void parse(String sParsed) {
		StringTokenizer parser;
		String field;
		reset();
		if (sParsed.length() == 0) {
			return;
		}
		parser = new StringTokenizer(sParsed, "\t");
		int count = parser.countTokens();
		// Other token counts keep the reset values. StringTokenizer merges adjacent tabs, so an
		// empty label leaves four tokens and is rejected.
		if (count == 5) {
			for (int idx = 0; idx < count; idx++) {
				field = parser.nextToken();
				switch (idx) {
					case 0: {
						status = parseLong(field);
						break;
					}
					case 1: {
						if (field.length() == 0) {
							field = "";
						}
						label = field;
						break;
					}
					case 2: {
						createdAt = parseLong(field);
						break;
					}
					case 3: {
						counter = parseLong(field);
						break;
					}
					case 4: {
						// EOD marker - no content
						break;
					}
					default: {
						reset();
						break;
					}
				}
			}
		}
	}
	
	private static long parseLong(String sParsed) {
		long tmpLong;
		try {
			tmpLong = Long.parseLong(sParsed);
		} catch (NumberFormatException ex) {
			new StringBuilder("parseInt NumberFormatException: ").append(
					ex.getMessage());
			// A non-numeric status thus becomes -1 and invalidates the record.
			tmpLong = -1;
		}
		return tmpLong;
	}

	private void reset() {
		status = -1;
		label = "";
		createdAt = -1;
		counter = -1;
	}

	public final String serialize() {
		// Each call bumps counter before writing, so a parsed counter of 4 is written as 5.
		counter = counter +1;
		if (!isValid()) {
			reset();
		}
		String serial = status
				+ "\t" + label
				+ "\t" + createdAt
				+ "\t" + counter
				+ "\tEOD"			// EOD marker - no content
				;
		return serial;
	}

	final boolean isValid() {
		return (status == 1);
	}
	
}
