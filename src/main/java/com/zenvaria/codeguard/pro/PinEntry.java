/*
 * A BaseEntry typed TYPE_PIN with code and note. copyFrom copies the title, code and note strings
 * but no ids, type or modified flag.
 */
package com.zenvaria.codeguard.pro;

public final class PinEntry extends BaseEntry {
	public SecretValue code;
	public SecretValue note;

	public PinEntry() {
		super();
		type = TYPE_PIN;
		code = new SecretValue();
		note = new SecretValue();
	}
	
	public final void copyFrom(PinEntry sSource) {
		title.value = sSource.title.value;
		code.value = sSource.code.value;
		note.value = sSource.note.value;
	}

}
