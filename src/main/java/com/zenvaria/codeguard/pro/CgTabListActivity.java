/*
 * Hosts the PIN, account and combined lists as three tabs and puts the search field in the action
 * bar. Options-menu selections are forwarded to the list activity of the current tab and fall
 * through to the default handling only when that activity does not consume them. The tab indices
 * 0, 1 and 2 must stay in the order the tabs are added in onCreate, because onOptionsItemSelected
 * casts the current activity by index.
 */
package com.zenvaria.codeguard.pro;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class CgTabListActivity extends TabActivity
{
	SearchView searchView = null;
	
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
		
		// The secure window setting is applied before any content is set.
		CgApplication.setSecureWindow(getWindow());	
		
		// Setup main tab layout	

		setContentView(R.layout.tab_list);
      	
	   	// Tabs are added in the order PIN, account, combo, which fixes their indices at 0, 1 and
	   	// 2.
	   	TabHost tabHost = getTabHost();
	      
	   	TabSpec pinSpec = tabHost.newTabSpec("tag_Pin");
	   	pinSpec.setIndicator(getString(R.string.pin_tab));
	   	pinSpec.setContent(new Intent(this, CgPinListActivity.class));
	   	tabHost.addTab(pinSpec);

	   	TabSpec acctSpec = tabHost.newTabSpec("tag_Account");
	   	acctSpec.setIndicator(getString(R.string.account_tab));
	   	acctSpec.setContent(new Intent(this, CgAccountListActivity.class));
	   	tabHost.addTab(acctSpec);

	   	TabSpec comboSpec = tabHost.newTabSpec("tag_Combo");
	   	comboSpec.setIndicator(getString(R.string.combo_tab));
	   	comboSpec.setContent(new Intent(this, CgComboListActivity.class));
	   	tabHost.addTab(comboSpec);
	   	
	   	// The startup tab index comes from preferences and picks one of the three tabs added
	   	// above.
	   	tabHost.setCurrentTab(CgAppPreferencesActivity.getStartupTab(this.getApplicationContext()));
	}

	//	----------------------------------------------------------------------
	//	onCreateOptionsMenu
	//	----------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_menu, menu);
        
        // The search field starts as an icon here, and queries are delivered to
        // CgSearchResultsActivity through its searchable configuration.
        searchView = CgSearchResultsActivity.
        		setupSearchView(menu, true, this);
              
        return true;
    }	
        
	//	----------------------------------------------------------------------
	//	onOptionsItemSelected
	//	----------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean selected = false;
    	
    	int currTab = getTabHost().getCurrentTab();
    	
    	if (currTab == 0)
    	{
        	CgPinListActivity currActivity = 
        		(CgPinListActivity) getCurrentActivity();

        	selected = currActivity.onOptionsItemSelected(item);
    	}
    	else if (currTab == 1)
    	{
        	CgAccountListActivity currActivity = 
            		(CgAccountListActivity) getCurrentActivity();

        	selected = currActivity.onOptionsItemSelected(item);
    	}
    	else if (currTab == 2)
    	{
        	CgComboListActivity currActivity = 
            		(CgComboListActivity) getCurrentActivity();

        	selected = currActivity.onOptionsItemSelected(item);
    	}        
        
    	// If the tab's activity returns false, or the tab index is outside 0 to 2, the item goes
    	// to the default handling.
    	if (selected)
            return true;
        else
        	return super.onOptionsItemSelected(item);
    }	
}
