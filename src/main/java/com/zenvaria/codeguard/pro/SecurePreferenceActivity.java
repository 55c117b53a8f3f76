/*
 * A PreferenceActivity that passes its window to CgApplication.setSecureWindow as soon as the base
 * onCreate has run.
 */
package com.zenvaria.codeguard.pro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SecurePreferenceActivity extends PreferenceActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CgApplication.setSecureWindow(getWindow());
	}


}
