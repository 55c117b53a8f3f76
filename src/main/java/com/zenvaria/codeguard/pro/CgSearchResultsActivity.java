/*
 * Shows the PIN and account entries that match a search query in one alphabetically sorted list,
 * and lets the user view, edit or delete them from a context menu. onResume reads the current
 * intent and starts a SearchTask. The task loads all combo entries off the UI thread, filters them
 * by the query and refills the shared items list that the adapter displays. Edits and deletions
 * come back through onActivityResult and onResult, which update items in place and set the
 * application's reload flags. selectedItem carries the entry chosen in the context menu into those
 * later callbacks, so it must be set before a dialog or detail screen opens.
 */
package com.zenvaria.codeguard.pro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import com.zenvaria.codeguard.pro.CryptoUtil.KeyType;

public class CgSearchResultsActivity extends NavigationActivity implements TextCallback
{
	ListView resultsList;	
	private TextView emptyView;
	/**
	 * Entry picked from the context menu; onResult and onActivityResult read it after the dialog
	 * or detail screen returns.
	 */
	private ComboEntry selectedItem;
	/**
	 * The last task started; startSearch checks its status to allow one search at a time, and
	 * onDestroy uses it to close the progress dialog.
	 */
	private SearchTask searchTask = null;
	/**
	 * Backing list of the adapter, mutated in place; it is nulled in onDestroy so that a late
	 * onPostExecute and updateEmptyView leave the list alone.
	 */
	private ArrayList<ComboEntry> items = null;
	private ComboListAdapter adapter = null;
	private SearchView searchView = null;

	//	----------------------------------------------------------------------
	//	setupSearchView
	//	----------------------------------------------------------------------

	public static SearchView setupSearchView(Menu menu, boolean iconifiedByDefault, Activity activity)
	{
		// Returns the search item's SearchView, wired to this activity's searchable configuration.
		// It returns null when the item has no SearchView, when no searchable info exists, or when
		// the lookup throws, so callers must handle null.
		MenuItem searchMenuItem = menu.findItem(R.id.item_search);

		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		
		if (searchView != null)
		{
	    	SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

   			try
   			{
   				// The searchable info is looked up for CgSearchResultsActivity even when another
   				// activity calls this, so queries typed on any screen that uses this method are
   				// delivered to this activity.
   				SearchableInfo info = searchManager.getSearchableInfo(new ComponentName(activity, CgSearchResultsActivity.class));

   				if (info != null)
   				{
   					searchView.setSearchableInfo(info);
   					// Passing false keeps the field expanded on this screen; the tab list passes
   					// true so only the icon shows.
   					searchView.setIconifiedByDefault(iconifiedByDefault);	   									   	
   				}
   				else
   					searchView = null;	// *sanity check*			
   			}
   			catch (Exception ex)
   			{
   				searchView = null;
   				new StringBuilder("setupSearchView exception: ").append(ex.getMessage());
   			}
		}
		
		return searchView;
	}

	//	----------------------------------------------------------------------
	//	insertItem
	//	----------------------------------------------------------------------	
		
	private void insertItem(ComboEntry item)
	{
		// Inserts before the first entry whose title sorts after the new one, ignoring case, so
		// the list stays sorted and an equal title goes after the existing ones. For example, with
		// Bank and mail, Car compares greater than Bank and less than mail, so it lands at index
		// 1. If no title sorts after it, the entry is appended.
		boolean inserted = false;
		
		int insertPos = -1;

		String title = item.title.value;			

		for (int i = 0; i < items.size(); i++)
		{
			if (title.compareToIgnoreCase(items.get(i).title.value) < 0)
			{
				items.add(i, item);
				adapter.notifyDataSetChanged();
				inserted = true;
				insertPos = i;
				break;
			}
		}			
		
		if (!inserted)
		{
			items.add(item);
			insertPos = items.size() - 1;
		}
		
		updateEmptyView();
		adapter.notifyDataSetChanged();
		// Scrolls so the inserted entry sits at the top of the visible list.
		resultsList.setSelectionFromTop(insertPos, 0);			
	}
		
	//	----------------------------------------------------------------------
	//	startSearch
	//	----------------------------------------------------------------------

	private void startSearch(String query, String filter)
	{
		// Only create a new search task if a current one is not running
		
		if (searchTask == null || searchTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			// A new task is built each time because an AsyncTask instance can execute only once. A
			// request made while a task is pending or running is dropped rather than queued, so
			// that query goes unsearched.
			searchTask = new SearchTask(query, filter);
	   		searchTask.execute((Void) null);
		}				
	}
	
	//	----------------------------------------------------------------------
	//	isSearchIntent
	//	----------------------------------------------------------------------

	private static boolean isSearchIntent(Intent intent)
	{
		boolean result = false;
		
		// An intent with no action counts as not a search.
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_SEARCH))
			result = true;

		return result;
	}  
	
	//	----------------------------------------------------------------------
	//	collapseSearchView
	//	----------------------------------------------------------------------

	public static boolean collapseSearchView(SearchView searchView)
	{
		boolean collapsed = false;
		
		// Returns true only when an expanded view was actually collapsed, which lets onBackPressed
		// spend the back press on that instead of leaving.
		if (searchView != null && !searchView.isIconified())
		{
			searchView.onActionViewCollapsed();
			collapsed = true;
		}		                     
		
		return collapsed;
	}			
	
	//	----------------------------------------------------------------------
	//	updateEmptyView
	//	----------------------------------------------------------------------

	private void updateEmptyView()
	{
		// Does nothing before onCreate finds the views or after onDestroy clears items. Otherwise
		// it shows the empty text exactly when the list holds no entries.
		if (items != null && emptyView != null)
		{
			if (items.isEmpty())
			{
				if (emptyView.getVisibility() != View.VISIBLE)
					emptyView.setVisibility(View.VISIBLE);
			}	
			else 
			{
				if (emptyView.getVisibility() != View.GONE)
					emptyView.setVisibility(View.GONE);
			}
		}
	}	
	
	//	----------------------------------------------------------------------
	//	isViewIntent
	//	----------------------------------------------------------------------

	private static boolean isViewIntent(Intent intent)
	{
		boolean result = false;
		
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_VIEW))
			result = true;

		return result;
	}  
	
	//	----------------------------------------------------------------------
	//	onResult
	//	----------------------------------------------------------------------
	
	@Override
	public final void onResult(String tag, int which, CharSequence msg)
	{
		// Dispatches on the tag passed to AlertDialogFragment.show. Both delete tags act only on
		// the positive button and delete the entry held in selectedItem.
		if (tag.equals("CONFIRM_DELETE_PIN_ENTRY_DLG_TAG"))
		{
			if (AlertDialogFragment.isPositiveButton(which))
			{
				boolean done = false;		
				
				ComboEntry deleteItem = selectedItem;
				
				// The entry is reloaded by key first, and nothing changes unless both the lookup
				// and the delete succeed.
				PinEntry pinEntry = CgApplication.getInstance().database.
					getPinEntry(KeyType.SECONDARY_KEY, deleteItem.pk);
				
				if (pinEntry != null)			
					done = CgApplication.getInstance().database.deletePinEntry(pinEntry);
				
				if (done)
				{
					// If the row is still in the adapter it is removed locally. Otherwise the list
					// is rebuilt by searching again with the current intent's query, which happens
					// only for a search intent.
					int selectedPos = adapter.getPosition(selectedItem);

					if (selectedPos != -1)
					{				
						items.remove(selectedPos);		
						updateEmptyView();
						adapter.notifyDataSetChanged();
					}
					else
					{
						Intent intent = getIntent();
						if (isSearchIntent(intent))
							startSearch(intent.getStringExtra(SearchManager.QUERY), null); // Refresh results
					}					
					
					// A PIN deletion raises reloadPinList; an account deletion below raises reloadAccountList.
					// onActivityResult uses the same split.
					CgApplication.getInstance().reloadPinList = true;
				}
			}
		}
		else if (tag.equals("CONFIRM_DELETE_ACCOUNT_ENTRY_DLG_TAG"))
		{
			if (AlertDialogFragment.isPositiveButton(which))
			{
				boolean done = false;		
				
				ComboEntry deleteItem = selectedItem;
				
				// Same flow as the PIN branch, using the account lookup and deletion.
				AccountEntry acctEntry = CgApplication.getInstance().database.
					getAccountEntry(KeyType.SECONDARY_KEY, deleteItem.pk);
				
				if (acctEntry != null)			
					done = CgApplication.getInstance().database.deleteAccountEntry(acctEntry);
				
				if (done)
				{
					int selectedPos = adapter.getPosition(selectedItem);

					if (selectedPos != -1)
					{					
						items.remove(selectedPos);		
						updateEmptyView();
						adapter.notifyDataSetChanged();
					}
					else
					{
						Intent intent = getIntent();
						if (isSearchIntent(intent))
							startSearch(intent.getStringExtra(SearchManager.QUERY), null); // Refresh results
					}					
	
					CgApplication.getInstance().reloadAccountList = true;
				}
			}
		}
		else if (tag.equals("RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG"))
		{
			// ok.  do nothing.
		}
	}
	
	//	----------------------------------------------------------------------
	//	onActivityResult
	//	----------------------------------------------------------------------
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request codes 2 and 4, the edit screens started from onContextItemSelected, are
		// handled. The view screens (1 and 3) return here without touching the list.
		switch (requestCode)
		{	
			case 2:	// edit PIN entry
			{		
				if (resultCode == Activity.RESULT_OK)
				{
					// A missing PRIMARY_KEY extra yields -1, and the result is then ignored.
					long primaryKey = data.getLongExtra("PRIMARY_KEY", -1);
					if (primaryKey != -1)
					{
						PinEntry pinEntry = CgApplication.getInstance().database.
							getPinEntry(KeyType.SECONDARY_KEY, primaryKey);								

						if (pinEntry != null)
						{
							// The old row is removed and a fresh ComboEntry built from the
							// reloaded PIN is inserted in sorted order, so a changed title moves
							// to its new place. selectedItem then refers to the new row.
							items.remove(selectedItem);
							selectedItem = new ComboEntry();
							selectedItem.copyFromPin(pinEntry);
							
							insertItem(selectedItem);	
							
							CgApplication.getInstance().reloadPinList = true;
							CgApplication.getInstance().reloadComboList = true;
						}
					}
				}
			}
			break;
					
			case 4:	// edit account entry
			{		
				if (resultCode == Activity.RESULT_OK)
				{
					long primaryKey = data.getLongExtra("PRIMARY_KEY", -1);
					if (primaryKey != -1)
					{
						AccountEntry acctEntry = CgApplication.getInstance().database.
							getAccountEntry(KeyType.SECONDARY_KEY, primaryKey);								

						if (acctEntry != null)
						{
							// Same replace-and-reinsert as the PIN case, built from the reloaded
							// account.
							items.remove(selectedItem);
							selectedItem = new ComboEntry();
							selectedItem.copyFromAccount(acctEntry);
							
							insertItem(selectedItem);	

							CgApplication.getInstance().reloadAccountList = true;				
							CgApplication.getInstance().reloadComboList = true;
						}								
					}
				}
			}
			break;
		}
	}	
		
	//	----------------------------------------------------------------------
	//	onBackPressed
	//	----------------------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		// Back is blocked while a search is pending or running. The notice dialog's tag is a no-op
		// in onResult, so the user just waits for the task to finish.
		if (searchTask != null && !searchTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			// Alert user to allow search task to complete first.

			String noteTitle = getString(R.string.please_wait_title);
			String msgStr = getString(R.string.retrieving_entries_in_progress_warn);

			AlertDialogFragment.show(
					this,
					"RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG",
					noteTitle,
					msgStr,
					getString(R.string.ok), "", ""
					);
		}
		else
		{
			if (!collapseSearchView(searchView))			
				super.onBackPressed(); // If query search view was not active, perform default behavior
		}		
	}	
	
	//	----------------------------------------------------------------------
	//	onConfigurationChanged
	//	----------------------------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	  super.onConfigurationChanged(newConfig);
	}

	//	----------------------------------------------------------------------
	//	onContextItemSelected
	//	----------------------------------------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position indexes the adapter, which shares items, so each case resolves the row
		// into selectedItem before acting on it.
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        if (info != null) {
        	switch (item.getItemId()) {
        	case R.id.item_edit:
            {	
            	selectedItem = adapter.getItem(info.position);
            	if (selectedItem != null)
            	{
	           		// Request codes are 1 view PIN, 2 edit PIN, 3 view account and 4 edit account;
	           		// onActivityResult depends on 2 and 4. Type 2L is the value AccountEntry sets
	           		// for accounts.
	           		if (selectedItem.type == BaseEntry.TYPE_PIN)
	        		{
	        			long primaryKey = selectedItem.pk;
	            		
	    	            Intent intent = new Intent(this, CgPinDetailsActivity.class).
	    	            		setAction("com.zenvaria.codeguard.pro.edit_pin_entry").
	    	            			putExtra("PRIMARY_KEY", primaryKey);
	    	            
	    	            startActivityForResult(intent, 2);
	            	}
	            	else if (selectedItem.type == 2L)
	            	{
	        			long primaryKey = selectedItem.pk;
	    	            
	    	            Intent intent = new Intent(this, CgAccountDetailsActivity.class).
	    	            		setAction("com.zenvaria.codeguard.pro.edit_account_entry").
	    	            			putExtra("PRIMARY_KEY", primaryKey);
	    	            
	    	            startActivityForResult(intent, 4);
	            	}
            	}
        		
	    		return true;
            }	

        	case R.id.item_remove:
            {
        		String titleStr; 
        		String confirmStr;
        		
        		String dlgTag;
        		
            	selectedItem = adapter.getItem(info.position);
        		if (selectedItem != null)
        		{        			
		           	// Entries of any other type get no dialog. Here the user is only asked to
		           	// confirm; the deletion itself runs in onResult once they answer yes.
		           	if (selectedItem.type == BaseEntry.TYPE_PIN)
		           	{
		           		titleStr = selectedItem != null ? 
		           				selectedItem.title.value : 
		           				this.getString(R.string.app_name);

		           		confirmStr = this.getString(R.string.confirm_delete_entry_query);
		           	
		           		dlgTag = "CONFIRM_DELETE_PIN_ENTRY_DLG_TAG";
		           	}
		           	else if (selectedItem.type == 2L)
		           	{
		           		titleStr = selectedItem != null ? 
		           				selectedItem.title.value : 
		           				this.getString(R.string.app_name);
		           		
		           		confirmStr = this.getString(R.string.confirm_delete_entry_query);
		           	
		           		dlgTag = "CONFIRM_DELETE_ACCOUNT_ENTRY_DLG_TAG";
		           	}
		           	else
		           	{
		        		return true;
		           	}
		           				
	           		AlertDialogFragment.show(
						this,
						dlgTag, 									
						titleStr,	
						confirmStr,						
						this.getString(R.string.yes), 
						this.getString(R.string.cancel),
						""
						);				        	            
	           				        			        		
	        		return true;                			
	    		}        		
        		
        		return true;
            }
            
        	case R.id.item_view:
            {            	
            	selectedItem = adapter.getItem(info.position);
            	if (selectedItem != null)
            	{ 
	            	if (selectedItem.type == BaseEntry.TYPE_PIN)
	        		{
	        			long primaryKey = selectedItem.pk;
	            		
	    	            Intent intent = new Intent(this, CgPinDetailsActivity.class).
	    	            		setAction("com.zenvaria.codeguard.pro.view_pin_entry").
	    	            			putExtra("PRIMARY_KEY", primaryKey);
	    	            
	    	            startActivityForResult(intent, 1);
	            	}
	            	else if (selectedItem.type == 2L)
	            	{
	        			long primaryKey = selectedItem.pk;
	    	            
	    	            Intent intent = new Intent(this, CgAccountDetailsActivity.class).
	    	            		setAction("com.zenvaria.codeguard.pro.view_account_entry").
	    	            			putExtra("PRIMARY_KEY", primaryKey);
	    	            
	    	            startActivityForResult(intent, 3);
	            	}
            	} 
            	
                return true;
            }
            	
        	default:
        		return super.onContextItemSelected(item);
        	}  
        }
        else {
        	return false;
        }
	}	

	//	----------------------------------------------------------------------
	//	onCreate
	//	----------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_results);
			
		emptyView = (TextView) findViewById(R.id.list_empty);
		
		resultsList = (ListView) findViewById(R.id.combo_list_view);
			
		// items is handed to the adapter by reference, so changing it and then calling
		// notifyDataSetChanged updates the list.
		items = new ArrayList<ComboEntry>();
		adapter = new ComboListAdapter(this, items);
		resultsList.setAdapter(adapter);
		
        registerForContextMenu(resultsList);
        
        // If the database is closed, the screen is marked locked, and onResume then finishes it.
        if (!CgApplication.getInstance().database.isOpen())
        	CgApplication.getInstance().locked = true;
	}

    //	----------------------------------------------------------------------
    //	onCreateContextMenu
    //	----------------------------------------------------------------------

	@Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.combo_list_context_menu, menu);
            
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Titles the context menu with the entry of the long-pressed row.
        ComboEntry entry = adapter.getItem(info.position);
        String titleStr = entry.title.value;
        
        menu.setHeaderTitle(titleStr);        
    }
		
	//	----------------------------------------------------------------------
	//	onCreateOptionsMenu
	//	----------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_results_menu, menu);        
        
        // searchView may be null here, in which case the whole block below is skipped.
        searchView = setupSearchView(menu, false, this);
                
        // queryExists starts true, so the view is prefilled from the intent only when its current
        // query is non-null and blank. Text the user already typed is kept.
        boolean queryExists = true;
        
        if (searchView != null)
        {   
	        if (searchView != null)
	        {
	        	CharSequence query = searchView != null ? searchView.getQuery() : null;
	        	if (query != null)
	        	{
	        		queryExists = !query.toString().trim().isEmpty(); 
	        	}
	        }        
	        
	        if (!queryExists)
	        {
	        	Intent intent = getIntent();	
				if (intent != null)
				{
		        	if (isSearchIntent(intent))
		        	{
		        		String query = intent.getStringExtra(SearchManager.QUERY);
		        		if (query != null)
		        			searchView.setQuery(query, false);	// Initialize the search view with the provided query
		        	}
		        	else if (isViewIntent(intent))
		        	{
		        		String query = intent.getStringExtra(SearchManager.QUERY);
		        		if (query != null)
		        			searchView.setQuery(query, false);	// Initialize the search view with the provided query
		        	}					
				}
	        }         
	                                        
	        searchView.requestFocus();
        }
                
        return true;
    }	

	//	----------------------------------------------------------------------
	//	onDestroy
	//	----------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
        super.onDestroy();
        
        // Clearing these makes a SearchTask that finishes later skip the list update, since
        // onPostExecute checks both for null.
        items = null;
        adapter = null;

        // A search still running would leave its progress dialog open on this destroyed screen.
        if (searchTask != null && searchTask.progressDialog != null)
            searchTask.progressDialog.dismiss();
	}

	//	----------------------------------------------------------------------
	//	onNewIntent
	//	----------------------------------------------------------------------
	
    @Override
    protected void onNewIntent(Intent intent) 
    {
        // Replacing the stored intent lets the onResume that follows read the new query and search
        // again.
        setIntent(intent);
    }	
    
	//	----------------------------------------------------------------------
	//	onOptionsItemSelected
	//	----------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        }
        
        return super.onOptionsItemSelected(item);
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
	  
	  // A locked app closes this screen before any search runs.
	  if (CgApplication.getInstance().locked)
	  {
	  	finish();
	  	return;
	  }	  
	  	  
      // Get the intent, verify the action and get the query
      
	  String query = null;
	  String filter = null;

      Intent intent = getIntent();
      
      // The search runs again on every resume. A search intent searches its QUERY extra with no
      // filter.
      if (isSearchIntent(intent))
      {
          query = intent.getStringExtra(SearchManager.QUERY);           
          startSearch(query, filter);
      }
      else if (isViewIntent(intent))
      {
    	  // A view intent carries the chosen entry's key as the last URI path segment, parsed as a
    	  // long; a non-numeric segment throws NumberFormatException. That entry's title becomes
    	  // the filter used to scroll to it. Nothing is searched when the URI, segment, QUERY
    	  // extra or entry is missing.
    	  Uri uri = intent.getData();
    	  
    	  if (uri != null)
    	  {
        	  String keyText = uri.getLastPathSegment();
        	  if (keyText != null)
        	  {
        		   long itemPk = Long.parseLong(keyText);      		
          		  
          		   query = intent.getStringExtra(SearchManager.QUERY);           
          		  
          		   if (query != null)
          		   {   			          		   
  	    			BaseEntry entry = CgApplication.getInstance().database.
  	    					getItemEntry(KeyType.SECONDARY_KEY, itemPk);
  	    			
  	    			if (entry != null)
  	    			{
  	    				filter = entry.title.value;
  	    				startSearch(query, filter);
  	    			}
          		   }
        	   }
    	  }
      }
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

	//	----------------------------------------------------------------------
	//	SearchTask
	//	----------------------------------------------------------------------

	final class SearchTask extends AsyncTask
	{
		/**
		 * Shown in onPreExecute and closed in onPostExecute, or in onDestroy if the screen goes
		 * first.
		 */
		private ProgressDialog progressDialog;
		private String query;
		private String filter;
		/**
		 * Kept as a field so the posted Runnable can read it after onPostExecute returns.
		 */
		int matchPosition;
		
		public SearchTask(String query, String filter)
		{
			this.query = query;
			
			this.filter = filter;
			// Trimmed once here to match the trimmed titles it is compared with in onPostExecute.
			if (this.filter != null)
				this.filter = this.filter.trim();
		}
		
		//	------------------------------------------------------------------
		//	doInBackground
		//	------------------------------------------------------------------
		
		private ArrayList<ComboEntry> search()
		{
			try
			{
				// Runs on the background thread. It loads every combo entry by secondary key and
				// keeps those CgSearchProvider matches against the query. Any exception yields
				// null, which onPostExecute treats as no result.
				ArrayList<ComboEntry> allEntries =
					CgApplication.getInstance().database.
					getAllComboEntries(KeyType.SECONDARY_KEY);
				
				ArrayList<ComboEntry> matchedEntries = 
					CgSearchProvider.getMatchedEntries(allEntries, query);	
				
				return matchedEntries;
			}
			catch (Exception ex)
			{
				new StringBuilder("doInBackground Exception: ").append(ex.getMessage());
			}
				
			return null;
		}
		
		@Override
		protected final Object doInBackground(Object[] args)
		{			
			return search();
		}						

		//	------------------------------------------------------------------
		//	onPostExecute
		//	------------------------------------------------------------------
		
		@Override
		protected final void onPostExecute(Object params)
		{
			// Runs on the UI thread with the list from search(). After a failure that list is
			// null, and only the empty view is updated.
			@SuppressWarnings("unchecked")
			ArrayList<ComboEntry> matchedEntries = (ArrayList<ComboEntry>) params;
			
			if (progressDialog != null)
				progressDialog.dismiss();
			
			if (matchedEntries != null)
			{
				new StringBuilder("onPostExecute - OK, noOfItemsFound: ").append(matchedEntries.size());
				
				if (items != null && adapter != null)
				{
					// The shared list is refilled in place rather than replaced, because the
					// adapter holds this same instance.
					items.clear();
					
					for (ComboEntry matchedEntry : matchedEntries)	 				
						items.add(matchedEntry);
					
					adapter.notifyDataSetChanged();
											
					if (!items.isEmpty())
					{
						if (filter != null && !filter.isEmpty())
						{
							// Targets the first entry whose trimmed title equals the filter
							// exactly, case included, or the top when none matches. For example,
							// filter Bank with titles Alpha, Bank, Bank gives index 1.
							matchPosition = 0;
							
							for (int i = 0; i < items.size(); i++)
							{
								if (filter.equals(items.get(i).title.value.trim()))
								{
									matchPosition = i;
									break;
								}
							}
							
							// Posting defers the scroll until the list has laid out the new rows.
							resultsList.post(new Runnable() 
					        {
					            public void run() 
					            {
					            	resultsList.setSelectionFromTop(matchPosition, 0);
					            }
					        });					         
						}
					}
	  	            
		            if (items.size() > 0)
		            	resultsList.requestFocus();		            	                  
		            
		            updateEmptyView();
				}
			}
			else
			{
				updateEmptyView();
			}
		}

		//	------------------------------------------------------------------
		//	onPreExecute
		//	------------------------------------------------------------------
		
		@Override
		protected final void onPreExecute()
		{
			// Runs on the UI thread before the background work, hiding the empty text so it does
			// not show behind the progress dialog.
			emptyView.setVisibility(View.GONE);
			
			progressDialog = ProgressDialog.show(CgSearchResultsActivity.this, "", 
						getString(R.string.retrieving_entries_progress_msg)); 
		}		
	}	
}
