/*
 * Base record with a SecretValue title; ids and type start at 0 and modified at false.
 */
package com.zenvaria.codeguard.pro;

public class BaseEntry {
	final static int TYPE_PIN = 1;
	public SecretValue title;
	public long itemPk;
	public long pk;
	public long itemFk;
	public long type;
	public boolean modified;

	public BaseEntry() {
		title = new SecretValue();
		itemPk = 0;
		pk = 0;
		itemFk = 0;
		type = 0;
		modified = false;
	}

}
