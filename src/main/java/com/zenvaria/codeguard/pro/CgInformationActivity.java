/*
 * Screen that only shows the information layout and holds no state.
 */
package com.zenvaria.codeguard.pro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the information text.
 */
public class CgInformationActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);
	}
}
