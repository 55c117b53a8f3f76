/*
 * Holds a slot type plus an empty code value and note value, each a SecretValue.
 */
package com.zenvaria.codeguard.pro;

public final class CodeSlot {
	public int slotType;
	public SecretValue codeValue;
	public SecretValue noteValue;

	public CodeSlot(int sType) {
		slotType = sType;
		codeValue = new SecretValue();
		noteValue = new SecretValue();
	}
}
