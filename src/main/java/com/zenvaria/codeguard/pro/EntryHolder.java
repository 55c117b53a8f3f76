/*
 * Holds one BaseEntry reference, null until code in this package sets it.
 */
package com.zenvaria.codeguard.pro;

public final class EntryHolder 
{
	BaseEntry entry = null;
}
