/*
 * Lets the user choose whether a new record is a PIN code or an account, and returns the choice to
 * the caller. OK returns RESULT_OK with REC_TYPE 0 for PIN or 1 for account; Cancel returns
 * REC_TYPE -1 with RESULT_CANCELED. The two radio buttons are kept exclusive by their click
 * listeners, with PIN checked when the screen opens. The screen closes itself on resume while the
 * app is locked.
 */
package com.zenvaria.codeguard.pro;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;

public class CgSelectItemTypeActivity extends NavigationActivity
{
	/**
	 * Read by the OK listener, and each one is unchecked by the other's click listener.
	 */
	RadioButton pinRadio;
	RadioButton accountRadio;
	
	private OnClickListener okClickListener = new OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			// 0 = PIN code, 1 = account
			int recType = (pinRadio.isChecked() ? 0 : 1);
			
			// The type falls back to 1, account, whenever the PIN radio is unchecked, even if
			// neither is checked.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("REC_TYPE", recType); 	
			
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};		

	private OnClickListener cancelClickListener = new OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			Intent resultIntent = new Intent();
			// -1 marks that no type was chosen.
			resultIntent.putExtra("REC_TYPE", -1);			
			setResult(RESULT_CANCELED, resultIntent);
			
			finish();
		}
	};		
	
	private OnClickListener pinClickListener = new OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
		   // Clicking one radio unchecks the other; clicking an already checked radio leaves it
		   // checked, so at most one stays checked.
		   if (pinRadio.isChecked())
			   accountRadio.setChecked(false);
		}
	};		
		
	private OnClickListener accountClickListener = new OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
		   if (accountRadio.isChecked())
			   pinRadio.setChecked(false);
		}
	};		
			
	//	----------------------------------------------------------------------
	//	onConfigurationChanged
	//	----------------------------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	  super.onConfigurationChanged(newConfig);
	}

	//	----------------------------------------------------------------------
	//	onCreate
	//	----------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_item_type);

		pinRadio = (RadioButton) findViewById(R.id.pin_code_btn);		
		// PIN is the default, so pressing OK without touching the radios returns 0.
		pinRadio.setChecked(true);
		pinRadio.setOnClickListener(pinClickListener);
		
		accountRadio = (RadioButton) findViewById(R.id.account_btn);
		accountRadio.setChecked(false);
		accountRadio.setOnClickListener(accountClickListener);		
		
		Button okBtn = (Button) findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(okClickListener);

		Button cancelBtn = (Button) findViewById(R.id.cancel_btn);		
		cancelBtn.setOnClickListener(cancelClickListener);		
	}

	//	----------------------------------------------------------------------
	//	onDestroy
	//	----------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
        super.onDestroy();
	}

	//	----------------------------------------------------------------------
	//	onPause
	//	----------------------------------------------------------------------

    @Override
    public void onPause()
    {
        super.onPause();
    }	

	//	----------------------------------------------------------------------
	//	onRestart
	//	----------------------------------------------------------------------

	@Override
	public void onRestart()
	{
	    super.onRestart();
  	}
	
	//	----------------------------------------------------------------------
	//	onResume
	//	----------------------------------------------------------------------

	@Override
	public void onResume()
	{
	  super.onResume();
	  
	  // Finishing without setResult gives the caller RESULT_CANCELED and no REC_TYPE extra.
	  if (CgApplication.getInstance().locked)
	    finish();		
	}

	//	----------------------------------------------------------------------
	//	onStart
	//	----------------------------------------------------------------------

	@Override
	public void onStart()
	{
	  super.onStart();
	}

	//	----------------------------------------------------------------------
	//	onStop
	//	----------------------------------------------------------------------

	@Override
	public void onStop()
	{
	  super.onStop();
	}
}
