/*
 * Shows the PIN entries read from the app database in a list, loading them on a background task
 * and keeping the in-memory list in step as entries are deleted, created or edited. The task fills
 * the entries list that the adapter wraps, and updateEmptyView shows or hides the empty-state text
 * from that same list. Context and options menu items open a details screen with request codes 1
 * (view), 2 (edit) or 3 (create); onActivityResult fetches the returned entry by primary key and
 * reinserts it ordered by title. Confirmation dialogs report back through onResult by their tag,
 * and a set locked flag makes resume close the screen.
 */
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
import com.zenvaria.codeguard.pro.CryptoUtil.KeyType;

public class CgPinListActivity extends NavigationActivity implements TextCallback {

	/**
	 * Fetches the secondary-key PIN entries off the UI thread; onPreExecute and onPostExecute run
	 * on the UI thread, so they may touch views and the shared list.
	 */
	private final class LoadEntriesTask extends AsyncTask<Object, String, Object> {

		/**
		 * Shown in onPreExecute and dismissed in onPostExecute; onDestroy also reads it to close a
		 * dialog still open when the screen goes away.
		 */
		private ProgressDialog progressDialog;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Object doInBackground(final Object... params) {

			final CodeGuardDatabase database = CgApplication.getInstance().database;
			final ArrayList<PinEntry> entries = database.getAllPinEntries(KeyType.SECONDARY_KEY);

			return entries;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(final Object result) {

			// The cast matches what doInBackground returns; a null result from the database falls
			// to the else branch below.
			final ArrayList<PinEntry> entries = (ArrayList<PinEntry>)result;

			if (null != progressDialog) {
				progressDialog.dismiss();
			}

			if (null != entries) {
				// entries and adapter are nulled in onDestroy, so this guard skips the update when
				// the task finishes after the activity is gone.
				if (null != CgPinListActivity.this.entries && null != adapter) {
					// Contents are copied into the existing list instead of replacing the
					// reference, because the adapter was built around that same list object in
					// onCreate.
					CgPinListActivity.this.entries.clear();
					for (final PinEntry e : entries) {
						CgPinListActivity.this.entries.add(e);
					}
					updateEmptyView();
					adapter.notifyDataSetChanged();
				}
			} else if (null != CgPinListActivity.this.entries) {
				updateEmptyView();
			}

		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// The empty-state text is hidden so it is not shown while the list is still being
			// fetched; onPostExecute sets it again from the list size.
			emptyView.setVisibility(View.GONE);
			progressDialog = ProgressDialog
					.show(CgPinListActivity.this, "", getString(R.string.retrieving_entries_progress_msg));
		}

	}

	/**
	 * Most recent load started; startLoading and onBackPressed check its status to tell whether a
	 * load is still running.
	 */
	private LoadEntriesTask loadTask;
	/**
	 * Backing list of the adapter; null before onCreate and after onDestroy.
	 */
	private ArrayList<PinEntry> entries;
	private PinListAdapter adapter;
	private ListView listView;
	private TextView emptyView;
	/**
	 * Entry the last context menu action was opened on; onResult deletes it and onActivityResult
	 * removes it before reinserting an edited copy.
	 */
	private PinEntry selectedEntry;

	private void updateEmptyView() {
		// Dereferences entries, so it must not run before onCreate or after onDestroy.
		emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public CgPinListActivity() {
		super();
		loadTask = null;
		entries = null;
		adapter = null;
	}

	private void startLoading() {
		// An AsyncTask instance can execute only once, so a new task is made when none exists or
		// the last one is FINISHED; while one is pending or running the call does nothing, which
		// prevents overlapping loads.
		if (null == loadTask || loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			loadTask = new LoadEntriesTask();
			loadTask.execute((Object[])null);
		}
	}

	/* (non-Javadoc)
	 * @see TextCallback#onResult(java.lang.String, int, java.lang.CharSequence)
	 */
	@Override
	public final void onResult(final String tag, final int buttonResult, final CharSequence buttonText) {
		// The selected entry is deleted only on the positive button of the delete confirmation.
		if (tag.equals("CONFIRM_DELETE_ENTRY_DLG_TAG") &&
				AlertDialogFragment.isPositiveButton(buttonResult)) {
			final PinEntry entryToRemove = selectedEntry;
			if (CgApplication.getInstance().database.deletePinEntry(entryToRemove)) {
				// If the adapter no longer holds the entry (position -1), the whole list is
				// reloaded from the database instead of being edited in place.
				final int pos = adapter.getPosition(selectedEntry);
				if (-1 != pos) {
					entries.remove(pos);
					updateEmptyView();
					adapter.notifyDataSetChanged();
				} else {
					startLoading();
				}
				CgApplication.getInstance().reloadComboList = true;
			}
		} else if (tag.equals("RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG")) {
			// No need to do anything
		} else if (tag.equals("ASK_IF_EXIT_APP_DLG_TAG")) {
			String action;
			// Positive maps to quit and neutral to log off; any other button returns without
			// finishing.
			if (AlertDialogFragment.isPositiveButton(buttonResult)) {
				action = "ACTION_QUIT";
			} else if (AlertDialogFragment.isNeutralButton(buttonResult)) {
				action = "ACTION_LOGOFF";
			} else {
				return;
			}
			// Return the chosen action as result (to the parent activity if there is one)
			final Intent actionIntent = new Intent();
			actionIntent.setAction(action);
			// When hosted in a parent activity, the result is set on the parent so it reaches
			// whoever started that parent.
			if (null == getParent()){
				setResult(RESULT_OK, actionIntent);
			} else {
				getParent().setResult(RESULT_OK, actionIntent);
			}
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:		// edit entry, fall through!
		case 3: {	// create new entry
			if (resultCode == RESULT_OK) {
				// A missing extra yields -1, which skips the list update.
				final long pk = data.getLongExtra("PRIMARY_KEY", -1);
				if (-1 != pk) {
					// Get the entry from the database and insert it sorted by title
					final CodeGuardDatabase database = CgApplication.getInstance().database;
					PinEntry newOrUpdatedEntry = database.getPinEntry(KeyType.SECONDARY_KEY, pk);
					if (null != newOrUpdatedEntry) {
						if (requestCode == 2) {
							// For an edit the old copy is removed first so the updated entry is
							// not listed twice; ArrayList.remove matches it through
							// PinEntry.equals.
							entries.remove(selectedEntry);
						}
						final String theTitle = newOrUpdatedEntry.title.value;
						int idx = -1;
						int ii;
						// Inserts before the first entry whose title compares greater, ignoring
						// case. Example: with titles Bank and Mail, new title card compares
						// positive to Bank and negative to Mail, so it goes in at index 1.
						for (ii = 0; ii < entries.size(); ii++) {
							final PinEntry pe = entries.get(ii);
							final String s = pe.title.value;
							final int cmp = theTitle.compareToIgnoreCase(s);
							if (cmp < 0) {
								idx = ii;
								entries.add(ii, newOrUpdatedEntry);
								adapter.notifyDataSetChanged();
								break;
							}
						}
						// No greater title was found, so the entry is appended; for an empty list
						// idx becomes 0.
						if (-1 == idx) {
							idx = entries.size();
							entries.add(newOrUpdatedEntry);
						}
						updateEmptyView();
						adapter.notifyDataSetChanged();
						// Scrolls so the inserted entry sits at the top of the visible rows.
						listView.setSelectionFromTop(idx, 0);
						CgApplication.getInstance().reloadComboList = true;
					}
				}
			}
		} break;
		case 4: {	// app preferences
			// Returning from preferences redraws the rows without changing the data and raises
			// both reload flags.
			listView.invalidateViews();
			CgApplication.getInstance().reloadAccountList = true;
			CgApplication.getInstance().reloadComboList = true;
		} break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		final String tag;
		final String title;
		final String msg;
		final String posLabel;
		final String negLabel;
		final String neutrLabel;
		// While a load is running, Back shows only an OK notice instead of the exit prompt;
		// onResult ignores that dialog's answer.
		if (null != loadTask && !loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			tag = "RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG";
			title = getString(R.string.please_wait_title);
			msg = getString(R.string.retrieving_entries_in_progress_warn);
			posLabel = getString(R.string.ok);
			negLabel = "";
			neutrLabel = "";
		} else {
			// When collapseTabSearchView() returns true, Back stops here and no exit prompt is shown.
			if (collapseTabSearchView()) {
				return;
			}
			tag = "ASK_IF_EXIT_APP_DLG_TAG";
			title = getString(R.string.app_name);
			msg = getString(R.string.confirm_exit_app);
			posLabel = getString(R.string.quit);
			negLabel = getString(R.string.cancel);
			neutrLabel = getString(R.string.logoff);
		}
		AlertDialogFragment.show(this, tag, title, msg, posLabel, negLabel, neutrLabel);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// A null menu info means the item did not come from an adapter row, so false is returned.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		if (null != info) {

			switch (item.getItemId()) {

			case R.id.item_remove: {
				// The row's entry is stored before the dialog opens, because onResult receives
				// only the tag and button.
				selectedEntry = adapter.getItem(info.position);
				AlertDialogFragment.show(this, "CONFIRM_DELETE_ENTRY_DLG_TAG", (null != selectedEntry ? selectedEntry.title.value : getString(R.string.app_name)), getString(R.string.confirm_delete_entry_query), getString(R.string.yes), getString(R.string.cancel), "");
			} return true;

			case R.id.item_edit: {
				selectedEntry = adapter.getItem(info.position);
				if (null != selectedEntry) {
					// The entry's pk is passed as its PRIMARY_KEY.
					final long pk = selectedEntry.pk;
					// Request code 2 makes onActivityResult replace selectedEntry with the saved
					// version.
					startActivityForResult(new Intent(CgPinListActivity.this, CgPinDetailsActivity.class).setAction("com.zenvaria.codeguard.pro.edit_pin_entry").putExtra("PRIMARY_KEY", pk), 2);
				}
			} return true;

			case R.id.item_view: {
				selectedEntry = adapter.getItem(info.position);
				if (null != selectedEntry) {
					final long pk = selectedEntry.pk;
					// Request code 1 has no case in onActivityResult, so viewing leaves the list
					// unchanged.
					startActivityForResult(new Intent(CgPinListActivity.this, CgPinDetailsActivity.class).setAction("com.zenvaria.codeguard.pro.view_pin_entry").putExtra("PRIMARY_KEY", pk), 1);
				}
			} return true;

			}

			return super.onContextItemSelected(item);
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_list);

		listView = (ListView)findViewById(R.id.pin_list_view);
		emptyView = (TextView)findViewById(R.id.list_empty);
		// List and adapter share this one ArrayList; later updates change it in place.
		entries = new ArrayList<PinEntry>();
		adapter = new PinListAdapter(CgPinListActivity.this, entries);
		listView.setAdapter(adapter);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// reloadPinList makes the first onResume start the load once. Later resumes keep the current list.
		CgApplication.getInstance().reloadPinList = true;

		// A closed database sets the locked flag, which makes onResume finish this screen.
		if (!CgApplication.getInstance().database.isOpen()) {
			CgApplication.getInstance().locked = true;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.pin_list_context_menu, menu);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		final PinEntry e = adapter.getItem(info.position);
		menu.setHeaderTitle(e.title.value);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// With these nulled, a load that finishes later meets the guard in onPostExecute and
		// leaves the list alone.
		entries = null;
		adapter = null;
		// A load still running would leave its progress dialog open on this destroyed screen.
		if (null != loadTask && null != loadTask.progressDialog) {
			loadTask.progressDialog.dismiss();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		Intent actionIntent;
		switch (item.getItemId()) {

		case R.id.item_search: {

			onSearchRequested();

			return true;

		}

		case R.id.item_connect: {
			openComms(this);
		} return true;

		case R.id.item_create_new: {
			actionIntent =
					new Intent(CgPinListActivity.this, CgPinDetailsActivity.class).setAction("com.zenvaria.codeguard.pro.create_new_pin_entry").putExtra("PRIMARY_KEY", -1);
			// Request code 3 makes onActivityResult insert the returned entry in title order.
			startActivityForResult(actionIntent, 3);
		} return true;

		case R.id.item_backup: {
			openBackup(this);
		} return true;

		case R.id.item_restore: {
			openRestore(this);
		} return true;

		case R.id.item_export: {
			openExport(this);
		} return true;

		case R.id.item_import: {
			openImport(this);
		} return true;

		case R.id.item_change_login_password: {
			openChangeLoginPassword(this);
		} return true;

		case R.id.item_info: {
			openInformation(this);
		} return true;

		case R.id.item_app_preferences: {
			actionIntent = new Intent(this, CgAppPreferencesActivity.class);
			// Request code 4 leads to the row redraw and reload flags in onActivityResult.
			startActivityForResult(actionIntent, 4);
		} return true;

		}

		return false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		super.onRestart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// locked is checked first, so a locked app finishes here without touching the list.
		if (CgApplication.getInstance().locked) {
			finish();
		} else {
			updateEmptyView();
			collapseTabSearchView();
			if (CgApplication.getInstance().reloadPinList) {
				// The flag is cleared before loading, so later resumes do not start another load.
				CgApplication.getInstance().reloadPinList = false;
				startLoading();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
}
