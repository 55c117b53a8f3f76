/*
 * Shows every account entry in a list and keeps that list in step with the details activity and
 * the database. LoadEntriesTask reads the entries off the main thread; onResume starts it whenever
 * the application's reloadAccountList flag is set, and onCreate sets that flag for the first
 * display. A context menu on a row stores the row in selectedEntry and then opens it for viewing
 * or editing, or asks whether to delete it. onActivityResult and onResult later use that same
 * selectedEntry to change the list in place instead of reloading it. The back key either warns
 * about a running load or asks whether to quit or log off.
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

/**
*******************************************************************************
*
* CgAccountListActivity
* Activity that displays the entries in the CodeGuard database. 
*
********************************************************************************
*/
public class CgAccountListActivity
      extends NavigationActivity
      implements TextCallback {

   /**
    * Dialog tags handed back to onResult to tell the dialogs apart.
    */
   private static final String CONFIRM_DELETE_ENTRY_DLG_TAG =
         "CONFIRM_DELETE_ENTRY_DLG_TAG";
   private static final String RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG =
         "RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG";
   private static final String ASK_IF_EXIT_APP_DLG_TAG =
         "ASK_IF_EXIT_APP_DLG_TAG";

   /**
    * Request codes for startActivityForResult, matched in onActivityResult; VIEW_ENTRY has no case
    * there, so returning from a viewed entry changes nothing.
    */
   private static final int VIEW_ENTRY = 1;
   private static final int EDIT_ENTRY = 2;
   private static final int CREATE_NEW_ENTRY = 3;
   private static final int APP_PREFERENCES = 4;

   private ListView listView;
   private TextView emptyView;
   /**
    * The running or most recent load; it is kept so that startLoading can see whether a load is
    * still running, and so that onDestroy can dismiss its dialog.
    */
   private LoadEntriesTask loadTask = null;
   /**
    * This same list object is given to the adapter. The class edits the list directly and then
    * calls notifyDataSetChanged. Both fields become null in onDestroy.
    */
   private ArrayList<AccountEntry> entries = null;
   private AccountListAdapter adapter = null;

   /**
    * Requires entries to be non-null; the empty message is shown only when the list has no rows.
    */
   private void updateEmptyView() {
      emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
   }

   /**
    * A new task is created only when none exists or the last one has finished, because an
    * AsyncTask instance can be executed only once; a load that is still running is left alone.
    */
   private void startLoading() {
      if ((loadTask == null)
            || (loadTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
         loadTask = new LoadEntriesTask();
         loadTask.execute();
      }
   }

   /**
    * Called when a dialog is terminated.
    *
    * @param tag Tag uniquely identifying the dialog
    * @param which Indication of which button on the dialog was activated
    * @param input Input entered (if any) by user
    */
   @Override
   public final void onResult(
         final String tag,
         final int which, 
         final CharSequence input) {

      if (tag.equals(CONFIRM_DELETE_ENTRY_DLG_TAG)) {
         //--------------------------------------------------------------
         // Confirm delete password entry alert dialog.
         //--------------------------------------------------------------
         if (AlertDialogFragment.isPositiveButton(which)) {
            CodeGuardDatabase database =
                  CgApplication.getInstance().database;

            // The list changes only when the database delete succeeds; a failed delete leaves both
            // the database and the list as they were.
            if (database.deleteAccountEntry(selectedEntry)) {
               // -1 when the entry is not among the adapter's rows; in that case the whole list is
               // reloaded below.
               int position = adapter.getPosition(selectedEntry);

               if (position != -1) {
                  entries.remove(position);

                  updateEmptyView();
                  adapter.notifyDataSetChanged();
               } else {
                  //-----------------------------------------------------
                  // Entry not in the ListView adapter; reload the list.
                  //-----------------------------------------------------
                  startLoading();
               }

               // Raises the application's reloadComboList flag so that code reading it rebuilds
               // from the database.
               CgApplication.getInstance().reloadComboList = true;
            }
         }
      } else if (tag.equals(RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG)) {
         //--------------------------------------------------------------
         // Dialog used to indicate an on-going task for which user did
         // not need to confirm or cancel.
         //--------------------------------------------------------------
      } else if (tag.equals(ASK_IF_EXIT_APP_DLG_TAG)) {
         //--------------------------------------------------------------
         // Ask if exit application (or simply logoff) alert dialog.
         //--------------------------------------------------------------
         Intent intent = new Intent();

         // The positive button quits and the neutral button logs off; any other button leaves the
         // list open.
         if (AlertDialogFragment.isPositiveButton(which)) {
            intent.setAction("ACTION_QUIT");
         } else if (AlertDialogFragment.isNeutralButton(which)) {
            intent.setAction("ACTION_LOGOFF");
         } else {
            return;
         }

         // Inside a parent activity the result is set on the parent so it reaches the parent's
         // caller; otherwise it is set on this activity.
         if (getParent() == null) {
            setResult(RESULT_OK, intent);
         } else {
            getParent().setResult(RESULT_OK, intent); 
         }

         finish(); 
      }
   }

   /*-----------------------------------------------------------------------\
    | Methods required overriding - Activity Results and others
   \*-----------------------------------------------------------------------*/
   @Override
   public void onActivityResult(
         final int requestCode,
         final int resultCode,
         final Intent intent) {

      super.onActivityResult(requestCode, resultCode, intent);

      switch (requestCode) {
      case CREATE_NEW_ENTRY:
      case EDIT_ENTRY:
         // Only a saved create or edit changes the list; the details activity sends
         // RESULT_CANCELED when nothing was stored.
         if (resultCode == RESULT_OK) {
            long entryId = intent.getLongExtra("PRIMARY_KEY", -1);

            if (entryId != -1) {
                  CodeGuardDatabase database =
                        CgApplication.getInstance().database;

                  // The entry is fetched again by its key instead of being passed back, so the row
                  // shows what was actually stored.
                  AccountEntry entry =
                        database.getAccountEntry(
                              CryptoUtil.KeyType.SECONDARY_KEY, entryId);

               if (entry != null) {
                  if (requestCode == EDIT_ENTRY) {
                     // An edit first removes the old row so that the updated entry can be inserted
                     // again at its new sorted position.
                     entries.remove(selectedEntry);
                  }

                  // The entry goes before the first row whose title sorts after it, ignoring case.
                  // With rows Alpha and Delta, the title charlie compares greater than Alpha and
                  // less than Delta, so it lands at index 1. A title that sorts after every row
                  // leaves index at -1 and is appended.
                  int index = -1;
                  String title = entry.title.value;

                  // Keep the list sorted by title.
                  for (int i = 0; i < entries.size(); ++i) {
                     if (title.compareToIgnoreCase(
                           entries.get(i).title.value) < 0) {
                        entries.add(i, entry);
                        index = i;

                        adapter.notifyDataSetChanged();
                        break;
                     }
                  }

                  if (index == -1) {
                     entries.add(entry);
                     index = entries.size() - 1;
                  }

                  updateEmptyView();

                  adapter.notifyDataSetChanged();
                  // Scrolls so that the inserted or updated row sits at the top of the visible
                  // list.
                  listView.setSelectionFromTop(index, 0);

                  CgApplication.getInstance().reloadComboList = true;
               }
            }
         }

         break;
      // Coming back from preferences redraws the visible rows and marks the PIN and combo lists
      // for reload; the account list itself is not reloaded.
      case APP_PREFERENCES:
         listView.invalidateViews();

         CgApplication.getInstance().reloadPinList = true;
         CgApplication.getInstance().reloadComboList = true;
         break;

      default:
         break;
      }
   }

   @Override
   public void onBackPressed() {
      //----------------------------------------------------------------------
      // Warn while entries are loading; otherwise ask whether to quit,
      // unless search results are shown.
      //----------------------------------------------------------------------
      String tag;
      String title;
      String message;
      String positiveText;
      String negativeText;
      String neutralText;

      // A load counts as running until its status is FINISHED; during that time a back press only
      // shows the wait dialog, which onResult ignores.
      if ((loadTask != null)
            && (!loadTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
         tag = RETRIEVING_ENTRIES_IN_PROGRESS_DLG_TAG;
         title = getString(R.string.please_wait_title);
         message = getString(R.string.retrieving_entries_in_progress_warn); 
         positiveText = getString(R.string.ok);
         negativeText = "";
         neutralText = "";
      } else if (collapseTabSearchView() == false) {
         tag = ASK_IF_EXIT_APP_DLG_TAG;
         title = getString(R.string.app_name);
         message = getString(R.string.confirm_exit_app);
         positiveText = getString(R.string.quit);
         negativeText = getString(R.string.cancel);
         neutralText = getString(R.string.logoff);
      } else {
         return;
      }

      AlertDialogFragment.show(
            this,
            tag,
            title,
            message,
            positiveText,
            negativeText,
            neutralText);
   }

   @Override
   public void onConfigurationChanged(final Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      AdapterView.AdapterContextMenuInfo info =
         ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());

      // info is null when the menu did not come from an adapter view; the method then returns
      // false without handling the item.
      if (null != info) {
         switch (item.getItemId()) {
         case R.id.item_view:
            // selectedEntry is kept for onActivityResult and onResult, which run after the other
            // screen or the dialog closes.
            selectedEntry =
               adapter.getItem(info.position);

            if (selectedEntry != null) {
               // pk is the key passed as PRIMARY_KEY to the details activity.
               long entryId = selectedEntry.pk; 

               startActivityForResult(
                     new Intent(this, CgAccountDetailsActivity.class)
                     .setAction(CgAccountDetailsActivity.VIEW_ACCOUNT_ENTRY_ACTION)
                     .putExtra("PRIMARY_KEY", entryId),
                     VIEW_ENTRY);
            }
            break;

         case R.id.item_edit:
            selectedEntry = adapter.getItem(info.position);

            if (selectedEntry != null) {
               long entryId = selectedEntry.pk; 

               startActivityForResult(
                     new Intent(this, CgAccountDetailsActivity.class)
                     .setAction(CgAccountDetailsActivity.EDIT_ACCOUNT_ENTRY_ACTION)
                     .putExtra("PRIMARY_KEY", entryId), 
                     EDIT_ENTRY);
            }

            break;

         case R.id.item_remove:
            selectedEntry =
                  adapter.getItem(info.position);

            // The dialog title falls back to the app name when the row gave no entry; the delete
            // itself waits for the positive answer in onResult.
            AlertDialogFragment.show(
                  CgAccountListActivity.this,
                  CONFIRM_DELETE_ENTRY_DLG_TAG,
                  ((selectedEntry != null) ?
                        selectedEntry.title.value : getString(R.string.app_name)),
                  getString(R.string.confirm_delete_entry_query), 
                  getString(R.string.yes),
                  getString(R.string.cancel),
                  "");

            break;

         default:
            return super.onContextItemSelected(item);
         }
         return true;
      }
      return false;
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.account_list);

      listView = (ListView) findViewById(R.id.account_list_view);
      emptyView = (TextView) findViewById(R.id.list_empty);

      // The list starts empty and is filled by the first load, which onResume starts.
      entries = new ArrayList<AccountEntry>();
      adapter = new AccountListAdapter(this, entries);

      listView.setAdapter(adapter);

      registerForContextMenu(listView);

      // Forces that first load, because onResume loads only while this flag is set.
      CgApplication.getInstance().reloadAccountList = true;

      CodeGuardDatabase database =
            CgApplication.getInstance().database;

      // A closed database marks the application locked, and the next onResume then finishes this
      // screen.
      if (!database.isOpen()) {
         CgApplication.getInstance().locked = true;
      }
   }

   @Override
   public void onCreateContextMenu(
         final ContextMenu menu,
         final View view,
         final ContextMenu.ContextMenuInfo info) {

      super.onCreateContextMenu(menu, view, info);

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.account_list_context_menu, menu);

      AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;
      // Uses the title of the long-pressed row's entry as the menu header.
      menu.setHeaderTitle(adapter.getItem(menuInfo.position).title.value);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      // With these set to null, a load that finishes after destruction skips its list update,
      // because onPostExecute checks both fields.
      entries = null;
      adapter = null;

      // A load still running would leave its progress dialog open on this destroyed screen.
      if ((loadTask != null) && (loadTask.progressDialog != null)) {
         loadTask.progressDialog.dismiss();
      }
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      Intent intent;
      int requestCode = 0;

      switch (item.getItemId()) {
      case R.id.item_create_new:
         requestCode = CREATE_NEW_ENTRY;
         intent = new Intent(this, CgAccountDetailsActivity.class)
               .setAction(CgAccountDetailsActivity.CREATE_NEW_ACCOUNT_ENTRY_ACTION)
               .putExtra("PRIMARY_KEY", -1);
         break;
      case R.id.item_connect:
         openComms(this);
         return true;
      case R.id.item_import:
         openImport(this);
         return true;
      case R.id.item_export:
         openExport(this);
         return true;
      case R.id.item_backup:
         openBackup(this);
         return true;
      case R.id.item_restore:
         openRestore(this);
         return true;
      case R.id.item_change_login_password:
         openChangeLoginPassword(this);
         return true;
      case R.id.item_app_preferences:
         requestCode = APP_PREFERENCES;
         intent = new Intent(
               this, CgAppPreferencesActivity.class);
         break;
      case R.id.item_search:
         onSearchRequested();
         return true;
      case R.id.item_info:
         openInformation(this);
         return true;
      default:
         return false;
      }

      // Only the create and preferences items reach this point; the other items return earlier and
      // expect no result.
      startActivityForResult(intent, requestCode);
      return true;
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

      // Checked on every resume, so the list is never shown while the application is locked.
      if (CgApplication.getInstance().locked) {
         finish();
         return;
      }

      updateEmptyView();

      collapseTabSearchView();

      // The flag is cleared before loading, so later resumes reuse the list until reloadAccountList is set
      // again.
      if (CgApplication.getInstance().reloadAccountList) {
         CgApplication.getInstance().reloadAccountList = false;
         startLoading();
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

   /**
    * A raw AsyncTask: doInBackground reads all entries on a worker thread, while onPreExecute and
    * onPostExecute run on the main thread before and after it.
    */
   private final class LoadEntriesTask extends AsyncTask {

      /**
       * Shown in onPreExecute and dismissed in onPostExecute, or in onDestroy if the activity is
       * destroyed first.
       */
      private ProgressDialog progressDialog;

      @Override
      protected final Object doInBackground(final Object params[]) {
          CodeGuardDatabase database =
                CgApplication.getInstance().database;

         return database.getAllAccountEntries(
               CryptoUtil.KeyType.SECONDARY_KEY);
      }

      @Override
      protected final void onPostExecute(final Object result) {
         // The result is expected to be a list of AccountEntry objects; each element is cast as it
         // is copied.
         ArrayList<?> retrievedValues = (ArrayList<?>) result;

         if (progressDialog != null) {
            progressDialog.dismiss();
         }

         // A null result keeps the current list and refreshes only the empty view, unless the
         // activity is destroyed.
         if (retrievedValues != null) {
            if ((entries != null)
                  && (adapter != null)) {
               // The existing rows are replaced rather than merged, so the list mirrors what the
               // database returned.
               entries.clear();

               for (Object value: retrievedValues) {
                  entries.add((AccountEntry) value);
               }

               updateEmptyView();

               adapter.notifyDataSetChanged();
            }
         } else if (entries != null) {
            updateEmptyView();
         }
      }

      @Override
      protected final void onPreExecute() {
         // The empty message is hidden while loading, so it does not appear under the progress
         // dialog before the rows arrive.
         emptyView.setVisibility(View.GONE);
         progressDialog = ProgressDialog.show(
               CgAccountListActivity.this, "",
               getString(R.string.retrieving_entries_progress_msg));
      }
   }

   /**
    * The entry chosen from the context menu. It is set before the details activity or the delete
    * dialog starts and read when their result comes back, so nothing else should change it in
    * between.
    */
   AccountEntry selectedEntry;
}

/*
*******************************************************************************
*                             End of CgAccountListActivity.java
*******************************************************************************
*/
