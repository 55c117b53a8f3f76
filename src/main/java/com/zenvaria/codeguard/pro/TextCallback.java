package com.zenvaria.codeguard.pro;

public interface TextCallback {
	void onResult(String fieldTitle, int position, CharSequence text);
}
