/*
 * Callback delivering a text result along with a string tag and an int selector.
 */
package com.zenvaria.codeguard.pro;

public interface TextCallback {
	void onResult(String tag, int which, CharSequence text);
}
