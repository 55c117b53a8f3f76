package com.zenvaria.codeguard.pro;

public class BaseEntry {
	final static int TYPE_PIN = 1;
	public SecretValue title;
	public long timestamp;
	public long counter;
	public long version;
	public long type;
	public boolean modified;

	public BaseEntry() {
		title = new SecretValue();
		timestamp = 0;
		counter = 0;
		version = 0;
		type = 0;
		modified = false;
	}

}
