/*
 * Holds three public strings that start empty instead of null.
 */
package com.zenvaria.codeguard.pro;

public final class StringTriple {
	public String first;
	public String second;
	public String third;

	public StringTriple() {
		first = "";
		second = "";
		third = "";
	}
}
