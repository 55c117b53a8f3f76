package com.zenvaria.codeguard.pro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CgComboListActivity extends NavigationActivity implements
		TextCallback {

	private ListView entryList;
	private TextView emptyView;

	LoadEntriesTask loadTask = null;

	private ArrayList<ComboEntry> entries = null;
	private ComboListAdapter entryAdapter = null;

	private ComboEntry selectedEntry;

	/**
	 * Inserts before the first entry whose title is greater ignoring case, so a title equal to
	 * existing ones lands after them. With no greater title, or an empty list, the entry is
	 * appended. Example: "alpha", "Delta" plus "beta" puts "beta" at index 1 and scrolls that row
	 * to the top.
	 */
	private void insertSorted(ComboEntry entryToInsert) {
		int insert = -1;

		final String titleToInsert = entryToInsert.title.value;
		for (int i = 0; i < entries.size(); i++) {
			ComboEntry entry = entries.get(i);
			String testTitle = entry.title.value;
			if (titleToInsert.compareToIgnoreCase(testTitle) < 0) {
				insert = i;
				entries.add(insert, entryToInsert);
				// do this update here so that insert index will be valid when
				// setSelection is called below
				entryAdapter.notifyDataSetChanged();
				break;
			}
		}
		if (insert == -1) {
			entries.add(entryToInsert);
			insert = entries.size() - 1;
		}

		updateEmptyView();
		entryAdapter.notifyDataSetChanged();
		entryList.setSelectionFromTop(insert, 0);
	}

	private void updateEmptyView() {
		// display empty view if there are no results
		if (entries.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	private void startLoadTask() {
		if (loadTask == null || loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			// create load entry task to run in the background
			loadTask = new LoadEntriesTask();

			// now start load entry task
			loadTask.execute((String[]) null);
		}
	}

	@Override
	public void onResult(String dialogTag, int whichButton, CharSequence result) {
		if (dialogTag.equals("CONFIRM_DELETE_PIN_ENTRY_DLG_TAG")
				&& AlertDialogFragment.isPositiveButton(whichButton)) {
			boolean success = false;

			// selectedEntry was set when the context menu item was chosen, and this result relies
			// on it still naming that entry.
			ComboEntry entry = selectedEntry;

			// load pin entry
			PinEntry pinEntry = CgApplication.getInstance().database
					.getPinEntry(CryptoUtil.KeyType.SECONDARY_KEY, entry.pk);
			if (pinEntry != null) {
				// remove pin entry from database
				success = CgApplication.getInstance().database
						.deletePinEntry(pinEntry);
			}

			if (success) {
				// now refresh view
				int pos = entryAdapter.getPosition(selectedEntry);
				if (pos != -1) {
					entries.remove(pos);
					updateEmptyView();
					entryAdapter.notifyDataSetChanged();
				} else {
					startLoadTask();
				}

				// A PIN deletion sets reloadPinList while an account deletion sets reloadAccountList. The same split
				// holds for edits and creations in onActivityResult.
				CgApplication.getInstance().reloadPinList = true;
			}
		} else if (dialogTag.equals("CONFIRM_DELETE_ACCOUNT_ENTRY_DLG_TAG")
				&& AlertDialogFragment.isPositiveButton(whichButton)) {
			boolean success = false;

			ComboEntry entry = selectedEntry;

			// load account entry
			AccountEntry accountEntry = CgApplication.getInstance().database
					.getAccountEntry(CryptoUtil.KeyType.SECONDARY_KEY, entry.pk);
			if (accountEntry != null) {
				// remove account entry from database
				success = CgApplication.getInstance().database
						.deleteAccountEntry(accountEntry);
			}

			if (success) {
				// now refresh view
				int pos = entryAdapter.getPosition(selectedEntry);
				if (pos != -1) {
					entries.remove(pos);
					updateEmptyView();
					entryAdapter.notifyDataSetChanged();
				} else {
					startLoadTask();
				}

				CgApplication.getInstance().reloadAccountList = true;
			}
		} else if (dialogTag.equals("RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG")) {
			// nothing to do
		} else if (dialogTag.equals("ASK_IF_EXIT_APP_DLG_TAG")) {
			Intent result_intent = new Intent();

			if (AlertDialogFragment.isPositiveButton(whichButton)) {
				result_intent.setAction("ACTION_QUIT");
			} else if (AlertDialogFragment.isNeutralButton(whichButton)) {
				result_intent.setAction("ACTION_LOGOFF");
			} else {
				// Any other button, including cancel, leaves the activity open with no result set.
				return;
			}

			// When this activity runs inside a parent, the result is set on the parent rather than
			// on this activity.
			if (getParent() == null) {
				setResult(RESULT_OK, result_intent);
			} else {
				getParent().setResult(RESULT_OK, result_intent);
			}

			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request codes are 1 view PIN, 2 edit PIN, 3 new PIN, 4 view account, 5 edit account, 6
		// new account, 7 choose new type and 8 preferences. They must match the codes passed to
		// startActivityForResult in this class.
		case 1: {
			// result for viewing PIN entry details; nothing to do
			break;
		}
		case 2: {
			// result for editing PIN entry details
			if (resultCode == RESULT_OK) {
				// A key of -1 means no saved entry came back, and the list is left unchanged.
				long primaryKey = data.getLongExtra("PRIMARY_KEY", -1L);
				if (primaryKey != -1L) {
					// load saved entry and display it
					PinEntry entry = CgApplication.getInstance().database
							.getPinEntry(CryptoUtil.KeyType.SECONDARY_KEY, primaryKey);
					if (entry != null) {
						// The edited entry is removed by identity before its reloaded copy is
						// sorted in, so the list never holds both. The new copy becomes
						// selectedEntry.
						entries.remove(selectedEntry);
						selectedEntry = new ComboEntry();
						selectedEntry.copyFromPin(entry);
						insertSorted(selectedEntry);

						CgApplication.getInstance().reloadPinList = true;
					}
				}
			}

			break;
		}
		case 3: {
			// result for creating new PIN entry details
			if (resultCode == RESULT_OK) {
				long primaryKey = data.getLongExtra("PRIMARY_KEY", -1L);
				if (primaryKey != -1L) {
					// load saved entry and display it
					PinEntry entry = CgApplication.getInstance().database
							.getPinEntry(CryptoUtil.KeyType.SECONDARY_KEY, primaryKey);
					if (entry != null) {
						selectedEntry = new ComboEntry();
						selectedEntry.copyFromPin(entry);
						insertSorted(selectedEntry);

						CgApplication.getInstance().reloadPinList = true;
					}
				}
			}

			break;
		}
		case 4: {
			// result for viewing account entry details; nothing to do
			break;
		}
		case 5: {
			// result for editing account entry details
			if (resultCode == RESULT_OK) {
				long primaryKey = data.getLongExtra("PRIMARY_KEY", -1L);
				if (primaryKey != -1L) {
					// load saved entry and display it
					AccountEntry entry = CgApplication.getInstance().database
							.getAccountEntry(CryptoUtil.KeyType.SECONDARY_KEY, primaryKey);
					if (entry != null) {
						// As in the PIN case, the old row goes before the reloaded account copy is
						// inserted.
						entries.remove(selectedEntry);
						selectedEntry = new ComboEntry();
						selectedEntry.copyFromAccount(entry);
						insertSorted(selectedEntry);

						CgApplication.getInstance().reloadAccountList = true;
					}
				}
			}

			break;
		}
		case 6: {
			// result for creating new account entry details
			if (resultCode == RESULT_OK) {
				long primaryKey = data.getLongExtra("PRIMARY_KEY", -1L);
				if (primaryKey != -1L) {
					// load saved entry and display it
					AccountEntry entry = CgApplication.getInstance().database
							.getAccountEntry(CryptoUtil.KeyType.SECONDARY_KEY, primaryKey);
					if (entry != null) {
						selectedEntry = new ComboEntry();
						selectedEntry.copyFromAccount(entry);
						insertSorted(selectedEntry);

						CgApplication.getInstance().reloadAccountList = true;
					}
				}
			}

			break;
		}
		case 7: {
			// result for creating new entry
			if (resultCode == RESULT_OK) {
				// REC_TYPE 0 leads to a new PIN (request 3) and 1 to a new account (request 6).
				// Any other value, or a cancelled pick, does nothing.
				int entryKey = data.getIntExtra("REC_TYPE", -1);
				switch (entryKey) {
				case 0: {
					// create new pin entry
					Intent new_act = new Intent(this,
							CgPinDetailsActivity.class);
					new_act.setAction("com.zenvaria.codeguard.pro.create_new_pin_entry");
					// use this to indicate that new PIN data is being created
					// rather than detail-viewed or edited for an existing entry
					new_act.putExtra("PRIMARY_KEY", -1);
					startActivityForResult(new_act, 3);
					break;
				}
				case 1: {
					// create new account entry
					Intent new_act = new Intent(this,
							CgAccountDetailsActivity.class);
					new_act.setAction("com.zenvaria.codeguard.pro.create_new_account_entry");
					// use this to indicate that new Account data is being
					// created
					// rather than detail-viewed or edited for an existing entry
					new_act.putExtra("PRIMARY_KEY", -1);
					startActivityForResult(new_act, 6);
					break;
				}
				default:
					break;
				}
			}
			break;
		}
		case 8: {
			// result for changing application preferences
			// redisplay view in case the user changed preferences
			entryList.invalidateViews();

			CgApplication.getInstance().reloadPinList = true;
			CgApplication.getInstance().reloadAccountList = true;
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		String dlgTag, title, defaultMsg, positiveButtonLabel, neutralButtonLabel, negativeButtonLabel;

		// first make sure there isn't currently a loading entries task in
		// progress
		if (loadTask != null && !loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			// prevent this operation until loading task is finished
			// NOTE: this prevents completely exiting the current activity and
			// returning to the parent activity
			dlgTag = "RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG";
			title = getString(R.string.please_wait_title);
			defaultMsg = getString(R.string.retrieving_entries_in_progress_warn);
			positiveButtonLabel = getString(R.string.ok);
			negativeButtonLabel = "";
			neutralButtonLabel = "";
		} else {
			// the base activity handles the key while search results are shown
			if (collapseTabSearchView()) {
				return;
			}

			// ask user if they want to exit the app
			dlgTag = "ASK_IF_EXIT_APP_DLG_TAG";
			title = getString(R.string.app_name);
			defaultMsg = getString(R.string.confirm_exit_app);
			positiveButtonLabel = getString(R.string.quit);
			negativeButtonLabel = getString(R.string.cancel);
			neutralButtonLabel = getString(R.string.logoff);
		}

		AlertDialogFragment
				.show(CgComboListActivity.this, dlgTag, title, defaultMsg,
						positiveButtonLabel, negativeButtonLabel,
						neutralButtonLabel);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (menuInfo == null) {
			return false;
		}

		switch (item.getItemId()) {
		case R.id.item_view: {
			selectedEntry = entryAdapter.getItem(menuInfo.position);

			if (selectedEntry != null) {
				// Type 1 is a PIN entry and type 2 an account entry. Any other type opens nothing
				// but still consumes the menu item.
				if (selectedEntry.type == BaseEntry.TYPE_PIN) {
					// View existing PIN entry details
					long primaryKey = selectedEntry.pk;
					Intent new_act = new Intent(this,
							CgPinDetailsActivity.class);
					new_act.setAction("com.zenvaria.codeguard.pro.view_pin_entry");
					new_act.putExtra("PRIMARY_KEY", primaryKey);
					startActivityForResult(new_act, 1);
				} else if (selectedEntry.type == 2L) {
					// View existing account entry details
					long primaryKey = selectedEntry.pk;
					Intent new_act = new Intent(this,
							CgAccountDetailsActivity.class);
					new_act.setAction("com.zenvaria.codeguard.pro.view_account_entry");
					new_act.putExtra("PRIMARY_KEY", primaryKey);
					startActivityForResult(new_act, 4);
				}
			}

			return true;
		}

		case R.id.item_remove: {
			selectedEntry = entryAdapter.getItem(menuInfo.position);

			if (selectedEntry != null) {
				String defaultMsg = "", positiveButtonLabel = "", neutralButtonLabel = "", negativeButtonLabel = "";
				String dlgTag = "";

				if (selectedEntry.type == BaseEntry.TYPE_PIN) {
					defaultMsg = selectedEntry != null ? selectedEntry.title.value
							: getString(R.string.app_name);
					positiveButtonLabel = getString(R.string.yes);
					negativeButtonLabel = getString(R.string.cancel);

					dlgTag = "CONFIRM_DELETE_PIN_ENTRY_DLG_TAG";
				} else if (selectedEntry.type == 2L) {
					defaultMsg = selectedEntry != null ? selectedEntry.title.value
							: getString(R.string.app_name);
					positiveButtonLabel = getString(R.string.yes);
					negativeButtonLabel = getString(R.string.cancel);

					dlgTag = "CONFIRM_DELETE_ACCOUNT_ENTRY_DLG_TAG";
				}

				// An empty tag means the type was neither PIN nor account, so no confirmation is
				// shown. The entry title becomes the dialog title and the query becomes its
				// message.
				if (!dlgTag.isEmpty()) {
					// query user to confirm removal of entry
					AlertDialogFragment.show(CgComboListActivity.this, dlgTag,
							defaultMsg,
							getString(R.string.confirm_delete_entry_query),
							positiveButtonLabel, negativeButtonLabel,
							neutralButtonLabel);
				}
			}
			return true;
		}

		case R.id.item_edit: {
			selectedEntry = entryAdapter.getItem(menuInfo.position);

			if (selectedEntry != null) {
				Intent new_act = null;
				int requestId = -1;

				if (selectedEntry.type == BaseEntry.TYPE_PIN) {
					// Edit existing PIN entry details
					long primaryKey = selectedEntry.pk;
					new_act = new Intent(this, CgPinDetailsActivity.class);
					new_act.setAction("com.zenvaria.codeguard.pro.edit_pin_entry");
					new_act.putExtra("PRIMARY_KEY", primaryKey);
					requestId = 2;
				} else if (selectedEntry.type == 2L) {
					// Edit existing account entry details
					long primaryKey = selectedEntry.pk;
					new_act = new Intent(this, CgAccountDetailsActivity.class);
					new_act.setAction("com.zenvaria.codeguard.pro.edit_account_entry");
					new_act.putExtra("PRIMARY_KEY", primaryKey);
					requestId = 5;
				}

				// start edit details activity
				if (new_act != null) {
					startActivityForResult(new_act, requestId);
				}
			}
			return true;
		}

		default: {
			return super.onContextItemSelected(item);
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.combo_list);

		// initialize entry list view
		entryList = (ListView) findViewById(R.id.combo_list_view);

		// initialize empty view
		emptyView = (TextView) findViewById(R.id.list_empty);

		// initialize list array
		entries = new ArrayList<ComboEntry>();

		entryAdapter = new ComboListAdapter(this, entries);

		entryList.setAdapter(entryAdapter);

		registerForContextMenu(entryList);

		// force the entry list to be loaded on resume
		CgApplication.getInstance().reloadComboList = true;

		// lock the app if the database is not open
		if (CgApplication.getInstance().database.isOpen() == false) {
			// Because onResume checks locked before loading, a closed database makes this activity
			// finish on its first resume without starting the load task.
			CgApplication.getInstance().locked = true;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.combo_list_context_menu, menu);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		ComboEntry entry = entryAdapter.getItem(info.position);
		menu.setHeaderTitle(entry.title.value);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// clean up list data
		entries = null;
		entryAdapter = null;

		// a load still running would leave its progress dialog open on this destroyed screen
		if (loadTask != null && loadTask.progressDialog != null) {
			loadTask.progressDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		int requestId = -1;
		Intent new_act = null;

		switch (item.getItemId()) {
		case R.id.item_app_preferences: {
			// allow the user to change Application Preferences
			new_act = new Intent(this, CgAppPreferencesActivity.class);
			requestId = 8;
			break;
		}
		case R.id.item_backup: {
			openBackup(this);
			break;
		}
		case R.id.item_change_login_password: {
			openChangeLoginPassword(this);
			break;
		}
		case R.id.item_search: {
			onSearchRequested();
			break;
		}
		case R.id.item_connect: {
			openComms(this);
			break;
		}
		case R.id.item_create_new: {
			// first select the type of the new item
			new_act = new Intent(this, CgSelectItemTypeActivity.class);
			requestId = 7;
			break;
		}
		case R.id.item_export: {
			openExport(this);
			break;
		}
		case R.id.item_import: {
			openImport(this);
			break;
		}
		case R.id.item_info: {
			openInformation(this);
			break;
		}
		case R.id.item_restore: {
			openRestore(this);
			break;
		}
		default: {
			// Unknown items return false without calling the base class.
			ret = false;
			break;
		}
		}

		// start new activity
		if (requestId != -1 && new_act != null) {
			startActivityForResult(new_act, requestId);
		}

		return ret;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// if the app was locked, finish this activity
		if (CgApplication.getInstance().locked) {
			finish();

			return;
		}

		updateEmptyView();

		collapseTabSearchView();

		// reload the entries if requested
		if (CgApplication.getInstance().reloadComboList) {
			// now unset flag
			CgApplication.getInstance().reloadComboList = false;

			// reloadComboList is cleared first. If a load is already running, startLoadTask starts
			// none, so this request is absorbed by the running load.
			startLoadTask();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// **********************************************************************************************
	// Asynchronous task for loading the list of entries
	// **********************************************************************************************
	private final class LoadEntriesTask extends
			AsyncTask<String, Void, ArrayList<ComboEntry>> {
		ProgressDialog progressDialog;

		protected void onPreExecute() {
			// hide empty view while loading
			emptyView.setVisibility(View.GONE);

			// display progress dialog
			this.progressDialog = ProgressDialog
					.show(CgComboListActivity.this,
							"",
							CgComboListActivity.this
									.getString(R.string.retrieving_entries_progress_msg));
		}

		/**
		 * This local list shadows the activity field. The shared list is only changed in
		 * onPostExecute, on the UI thread.
		 */
		protected ArrayList<ComboEntry> doInBackground(String... tags) {
			ArrayList<ComboEntry> entries = CgApplication.getInstance().database
					.getAllComboEntries(CryptoUtil.KeyType.SECONDARY_KEY);

			return entries;
		}

		protected void onPostExecute(ArrayList<ComboEntry> result) {
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}

			// On a null result the current list is kept as it is; only the empty view is
			// refreshed, unless the activity is destroyed.
			if (result != null) {
				// Both are nulled in onDestroy, so a load that finishes after the activity is
				// destroyed is dropped.
				if (entries != null && entryAdapter != null) {
					entries.clear();

					for (ComboEntry entry : result) {
						entries.add(entry);
					}

					updateEmptyView();

					entryAdapter.notifyDataSetChanged();
				}
			} else if (entries != null) {
				updateEmptyView();
			}
		}
	}
}
