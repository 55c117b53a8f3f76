/*
 * Declares an empty class with no fields or methods.
 */
package com.zenvaria.codeguard.pro;

public class EmptyBase
{
}
