/*
 * Screen that only shows the about layout and holds no state.
 */
package com.zenvaria.codeguard.pro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the about text.
 */
public class CgAboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
