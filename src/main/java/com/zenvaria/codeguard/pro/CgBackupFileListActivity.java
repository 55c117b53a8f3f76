/*
 * Lists backup files from either the device's backup directory or a Google Drive folder, chosen by
 * a radio group, and deletes local files or trashes Drive files according to a mode picked in a
 * spinner. A radio change or resume calls reloadFileList, which either starts
 * RetrieveBackupFilesTask directly for local files or connects the Drive client with a purpose
 * that onConnected later turns into startRetrieve or startDelete. Both tasks share the activity's
 * fileEntries list with BackupFileAdapter: the retrieve task fills it on the UI thread and the
 * delete task reads the selection from it before running. A new task of each kind starts only once
 * the previous one has finished, and resolvingConnection holds back new connections while a Play
 * services resolution is pending.
 */
package com.zenvaria.codeguard.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Drive client, operationPending, connectPurpose and backupException used throughout are not
 * declared here, so they come from DriveBackupBase; onConnected reads connectPurpose to decide
 * which task to start after a connection.
 */
public class CgBackupFileListActivity extends DriveBackupBase implements TextCallback {

    private TextView headerText;
    private TextView instructionText;
    private ListView fileListView;
    private RadioGroup manageGroup;
    private RadioButton localDeviceButton;

    /**
     * Backs fileAdapter and is shared by both tasks. It is nulled in onDestroy, so a task that
     * finishes after the activity is gone sees null and skips its list updates.
     */
    private ArrayList<BackupEntry> fileEntries = null;
    private Spinner deleteModeSpinner;

    private BackupFileAdapter fileAdapter = null;

    private Button actionButton;

    /**
     * This slot and deleteTask each hold at most one task; every start path checks for null or
     * FINISHED before creating a new one, because an AsyncTask instance can execute only once.
     */
    private RetrieveBackupFilesTask retrieveTask = null;
    private DeleteBackupFilesTask deleteTask = null;

    /**
     * Set while a resolution activity for request code 1 or a Play services error dialog is
     * showing; it blocks both the action button and reloadFileList from starting another
     * connection. onActivityResult and the send-failure path clear it.
     */
    private boolean resolvingConnection = false;
    /**
     * One-shot flag: the next radio change event is swallowed and the flag resets. onCreate sets
     * it so that checking the local button in code does not load the list, since onResume does
     * that.
     */
    private boolean ignoreCheckChanges = false;

    /**
     * Ignored while a delete is running or a resolution is pending. For Drive it opens a fresh
     * connection with the delete purpose so onConnected calls startDelete; for the local device it
     * deletes straight away.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if ((deleteTask == null) || deleteTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

                if (!resolvingConnection) {
                    if (isGoogleDriveSelected()) { // Drive
                        if (checkGooglePlayServices()) {
                            if (googleApiClient == null){
                                googleApiClient = buildGoogleApiClient();
                            }
                            // A true operationPending, set when the user cancelled a resolution,
                            // consumes this one click: the flag resets and nothing starts.
                            if (operationPending) {
                                operationPending = false;
                            } else {
                                // Disconnecting first means the connection made below carries the
                                // delete purpose, so the following onConnected starts the delete
                                // and not a leftover retrieve.
                                disconnectGoogleApiClient();
                                connectGoogleApiClient(ConnectPurpose.ManageDeleteBackupFiles);
                            }
                        }
                    }
                    else {
                        startDelete();
                    }
                }
            }
        }
    };

    /**
     * Each user switch between local device and Drive updates the labels and reloads the list for
     * the new location.
     */
    private RadioGroup.OnCheckedChangeListener checkChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup group, int id) {
            if (ignoreCheckChanges) {
                ignoreCheckChanges = false;
            } else {
                switch(id) {
                    case R.id.local_device_btn: {
                        updateLocationTexts();
                        reloadFileList();
                        break;
                    }
                    case R.id.google_drive_btn: {
                        updateLocationTexts();
                        // Clears a stale operationPending from an earlier cancelled resolution,
                        // which would otherwise make reloadFileList consume it and skip
                        // connecting.
                        operationPending = false;
                        reloadFileList();
                        break;
                    }
                }
            }
        }
    };


    /**
     * Sets header, instruction and button labels for the selected location; Drive wording speaks
     * of trashing, local wording of deleting.
     */
    private void updateLocationTexts() {
        if (isGoogleDriveSelected()) { // Drive
            headerText.setText(getString(R.string.google_drive_backups));
            instructionText.setText(getString(R.string.which_backups_to_trash));
            actionButton.setText(getString(R.string.trash_google_drive_backup_btn_text));
        } else {
            showLocalDeviceTexts();
        }
    }

    /**
     * Fallback to the local device when Play services is unavailable or a resolution was
     * cancelled. Checking the button fires checkChangeListener, unless its skip flag is set, and
     * that reloads the local list.
     */
    private void selectLocalDevice() {
        localDeviceButton.setChecked(true);

        showLocalDeviceTexts();
    }

    private void showLocalDeviceTexts() {
        headerText.setText(getString(R.string.local_device_backups));
        instructionText.setText(getString(R.string.which_backups_to_delete));
        actionButton.setText(getString(R.string.delete_local_backup_btn_text));
    }

    /**
     * Does nothing while a retrieve is running. The shared list is emptied first so rows from the
     * previous location disappear before the new load; fileEntries is null only after onDestroy.
     */
    private void reloadFileList() {
        if ((retrieveTask == null) || retrieveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

            if (fileEntries != null) {
                fileEntries.clear();
                fileAdapter.notifyDataSetChanged();
            }

            if (!resolvingConnection) {
                if (isGoogleDriveSelected()) { // Drive
                    // If the Play services check fails, the view switches back to the local device
                    // and no Drive connection is attempted.
                    if (checkGooglePlayServices()) {
                        if (googleApiClient == null) {
                            googleApiClient = buildGoogleApiClient();
                        }
                        // Same one-shot consumption as in the action button: a pending flag skips
                        // this connect and resets.
                        if (operationPending) {
                            operationPending = false;
                        } else {
                            disconnectGoogleApiClient();
                            connectGoogleApiClient(ConnectPurpose.ManageGetAllBackupFiles);
                        }
                    } else {
                        selectLocalDevice();
                    }
                } else {
                    startRetrieve();
                }
            }
        }
    }

    /**
     * Starts a load only if no retrieve is running and, for Drive, the client is connected;
     * otherwise it returns silently. onConnected calls it again once a Drive connection arrives.
     */
    private void startRetrieve() {
        if ((retrieveTask == null) || retrieveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            if (!isGoogleDriveSelected() || isGoogleApiClientConnected()) {
                fileEntries.clear();
                // The location is captured now, so a radio change during the load does not affect
                // which source this task reads.
                retrieveTask = new RetrieveBackupFilesTask(googleApiClient, isGoogleDriveSelected());
                retrieveTask.execute((Object[]) null);
            }
        }
    }

    /**
     * The spinner position is read here on the UI thread and passed in as the delete mode (0, 1, 2
     * or 3, see DeleteBackupFilesTask.onPreExecute). Like startRetrieve, it returns silently when
     * Drive is selected but not connected.
     */
    private void startDelete() {
        if ((deleteTask == null) || deleteTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

            if (!isGoogleDriveSelected() || isGoogleApiClientConnected()) {
                int mode = deleteModeSpinner.getSelectedItemPosition();
                deleteTask = new DeleteBackupFilesTask(mode, googleApiClient, isGoogleDriveSelected());
                deleteTask.execute((Object[]) null);
            }
        }
    }

    /**
     * Any state other than the Drive button, including no checked button (-1), counts as the local
     * device.
     */
    private boolean isGoogleDriveSelected() {
        return manageGroup.getCheckedRadioButtonId() == R.id.google_drive_btn;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        super.onConnectionSuspended(cause);
    }

    @Override
    public final void onConnected(Bundle results) {
        super.onConnected(results);

        // connectPurpose is set by connectGoogleApiClient, so a connection made for deleting never
        // starts a retrieve.
        switch (connectPurpose) {
            // A switch with no default: any other purpose set by the base class starts nothing
            // here.
            case ManageGetAllBackupFiles:
                startRetrieve();
                break;
            case ManageDeleteBackupFiles:
                startDelete();
                break;
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        super.onConnectionFailed(result);

        if (!resolvingConnection) {
            // When result.a() is true, a resolution activity is launched with request code 1, and
            // its outcome arrives in onActivityResult.
            if (result.a()) {
                try {
                    resolvingConnection = true;
                    result.startResolutionForResult(this, 1);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the flag is cleared and the
                    // connection is retried with the same purpose.
                    resolvingConnection = false;
                    connectGoogleApiClient(connectPurpose); // result.startResolutionForResult exception caught - retrying connection...
                }
            } else { // Show the Google Play services error dialog
                // Otherwise the error dialog is shown for result.b, and resolvingConnection stays
                // true, so the action button and reloadFileList no longer start connections.
                showGooglePlayErrorDialog(result.b);
                resolvingConnection = true;
            }
        }
    }

    @Override
    public final void onResult(String tag, int buttonId, CharSequence textInput) {
        if (tag.equals("F_RETRIEVING_BACKUP_FILES_IN_PROGRESS_DLG_TAG")) {
            return;
        }
        if (tag.equals("F_DELETING_BACKUP_FILES_IN_PROGRESS_DLG_TAG")) {
            return;
        }

        super.onResult(tag, buttonId, textInput);
    }

    // Activity

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1 matches startResolutionForResult in onConnectionFailed. On cancel or
            // error, operationPending is set and the view falls back to the local device, so the
            // next Drive click is consumed once.
            case 1:
                resolvingConnection = false;
                if (resultCode == RESULT_OK) {
                    // onConnected(Bundle) runs after connecting
                } else {
                    operationPending = true;
                    selectLocalDevice();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Wires views, adapter and listeners but does not load files; onResume runs the first
     * reloadFileList after this. The spinner starts at the delete mode saved in preferences.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_and_restore_file_list);

        headerText = (TextView) findViewById(R.id.file_list_header);
        instructionText = (TextView) findViewById(R.id.which_backups_to_delete_or_trash_txt);

        fileListView = (ListView) findViewById(R.id.file_list_view);
        fileEntries = new ArrayList<BackupEntry>();
        // The adapter wraps fileEntries itself, so the tasks change the list in place and then
        // call notifyDataSetChanged.
        fileAdapter = new BackupFileAdapter(this, fileEntries);
        fileListView.setAdapter(fileAdapter);

        deleteModeSpinner = (Spinner) findViewById(R.id.delete_mode_spinner);
        ArrayAdapter<CharSequence> deleteModeAdapter = ArrayAdapter.createFromResource(this, R.array.delete_backups_mode_display_options, android.R.layout.simple_spinner_item);
        deleteModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deleteModeSpinner.setAdapter(deleteModeAdapter);
        int selectedMode = CgAppPreferencesActivity.getDeleteBackupsMode(CgBackupFileListActivity.this);
        deleteModeSpinner.setSelection(selectedMode);

        actionButton = (Button)findViewById(R.id.delete_or_trash_btn);
        actionButton.setOnClickListener(actionClickListener);

        manageGroup = (RadioGroup)findViewById(R.id.manage_backups_grp);
        manageGroup.setOnCheckedChangeListener(checkChangeListener);

        localDeviceButton = (RadioButton)findViewById(R.id.local_device_btn);
        RadioButton googleDriveButton = (RadioButton)findViewById(R.id.google_drive_btn);

        // Set before checking the button so the resulting change event does not trigger a second
        // load alongside the one in onResume.
        ignoreCheckChanges = true;
        localDeviceButton.setChecked(true);
        updateLocationTexts();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.backup_file_list_menu, menu);
        return true;
    }

    /**
     * Saves the current spinner position for the next visit, then nulls the list and adapter so
     * tasks still running skip their list updates when they finish.
     */
    public void onDestroy() {
        CgAppPreferencesActivity.disableManageBackupsOnGoogleDrive(this);
        CgAppPreferencesActivity.setDeleteBackupsMode(this, deleteModeSpinner.getSelectedItemPosition());

        fileEntries = null;
        fileAdapter = null;

        disconnectGoogleApiClient();
        super.onDestroy();
    }

    /**
     * Back is consumed (returns true) while either task runs, showing a wait dialog whose tag
     * onResult ignores; a running retrieve takes priority over a running delete.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While a task is still running, Back shows a warning instead of leaving
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((retrieveTask != null) && !retrieveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                String title = getString(R.string.please_wait_title);
                String message = getString(R.string.retrieving_files_in_progress_warn);
                String positiveButtonText = getString(R.string.ok);
                AlertDialogFragment.show(this, "F_RETRIEVING_BACKUP_FILES_IN_PROGRESS_DLG_TAG", title, message, positiveButtonText, "", "");
                return true;
            }
            else if ((deleteTask != null) && !deleteTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                String title = getString(R.string.please_wait_title);
                String message = "";
                if (isGoogleDriveSelected()) {
                    message = getString(R.string.trashing_files_in_progress_warn);
                } else {
                    message = getString(R.string.deleting_files_in_progress_warn);
                }
                String positiveButtonText = getString(R.string.ok);
                AlertDialogFragment.show(this, "F_DELETING_BACKUP_FILES_IN_PROGRESS_DLG_TAG", title, message, positiveButtonText, "", "");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_info:
                startActivity(new Intent(this, CgInformationActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onRestart() {
        super.onRestart();
    }

    /**
     * A running task clears the application's locked flag so the activity is not finished in the
     * middle of an operation, for example on returning from a resolution activity. Otherwise a
     * locked application finishes this screen; if not locked, the list is reloaded unless a
     * retrieve is already running.
     */
    public void onResume() {
        super.onResume();

        if (((retrieveTask != null) && !retrieveTask.getStatus().equals(AsyncTask.Status.FINISHED)) ||
            ((deleteTask != null) && !deleteTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            CgApplication.getInstance().locked = false;
        }

        if (CgApplication.getInstance().locked) {
            finish();
        } else if ((retrieveTask == null) || retrieveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            reloadFileList();
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }


    // Activity tools

    private final class BackupFileAdapter extends ArrayAdapter<BackupEntry> {

        /**
         * Row layout inflated into each new LinearLayout container in getView.
         */
        int layoutRes = R.layout.backup_and_restore_file_list_item;

        public BackupFileAdapter(Context context, List<BackupEntry> list) {
            super(context, R.layout.backup_and_restore_file_list_item, list);
        }

        /**
         * Recycles row views: the checkbox listener is attached only when a row is created, and
         * the row's current position is stored in the checkbox tag so that one listener always
         * updates the entry the row currently shows.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout listItemView;
            CheckBox itemSelected;

            if (convertView == null) {
                listItemView = new LinearLayout(getContext());

                LayoutInflater layoutInflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layoutInflator.inflate(layoutRes, listItemView, true);

                CompoundButton.OnCheckedChangeListener checkListener =
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The tag holds the position set during the latest bind, not the
                                // one at creation time.
                                Integer index = (Integer) buttonView.getTag();
                                BackupEntry entry = getItem(index);
                                if (entry != null) {
                                    entry.selected = isChecked;
                                }
                            }
                        };

                itemSelected = (CheckBox) listItemView.findViewById(R.id.file_selected);
                itemSelected.setOnCheckedChangeListener(checkListener);
            } else {
                listItemView = (LinearLayout)convertView;
                itemSelected = (CheckBox)listItemView.findViewById(R.id.file_selected);
            }

            BackupEntry entry = getItem(position);
            // The tag must be updated before setChecked: on a recycled row setChecked fires the
            // listener, and with the new position already in the tag it writes the entry's own
            // value back to itself instead of onto the row's previous entry.
            itemSelected.setTag(position);
            itemSelected.setChecked(entry.selected);
            ((TextView)listItemView.findViewById(R.id.file_name)).setText(entry.name);
            ((TextView)listItemView.findViewById(R.id.file_date_and_time)).setText(entry.dateText);

            return listItemView;
        }
    }

    // Task to retrieve backup files
    public final class RetrieveBackupFilesTask extends AsyncTask {

        /**
         * Read in onPreExecute on the UI thread and used by loadFiles on the background thread.
         */
        private String directoryPath;

        // Local
        private File[] localFiles = null;

        // Google Drive
        private boolean fromDrive;
        private GoogleApiClient driveClient;
        private ArrayList<BackupEntry> driveEntries = null;

        private ProgressDialog progressDialog;

        public RetrieveBackupFilesTask(GoogleApiClient driveClient, boolean fromDrive) {
            this.driveClient = driveClient;
            this.fromDrive = fromDrive;
        }

        /**
         * Runs on the background thread and returns true only when a list came back;
         * File.listFiles returns null when the path is not a readable directory. A BackupException
         * is stored in the activity as is; any other exception is wrapped with UNKNOWN_EXCEPTION
         * so onPostExecute can show it.
         */
        private Boolean loadFiles() {
            localFiles = null;
            driveEntries = null;

            Boolean resultOk = false;

            try {
                if (fromDrive) { // Retrieve files from DRIVE
                    driveEntries = getFilesInGoogleDriveFolder(driveClient);
                    resultOk = (driveEntries != null);
                }
                else { // Retrieve files from LOCAL DEVICE
                    localFiles = new File(directoryPath).listFiles();
                    resultOk = (localFiles != null);
                }
            } catch (BackupException backupException) {
                CgBackupFileListActivity.this.backupException = backupException;

            } catch (Exception e) {
                String err = "Exception: " + e.getMessage();
                backupException = new BackupException(err, BackupException.ErrorCode.UNKNOWN_EXCEPTION);
            }

            return resultOk;
        }

        protected final Object doInBackground(Object[] args) {
            return loadFiles();
        }

        /**
         * Runs on the UI thread: drops the Drive connection, closes the progress dialog, then
         * copies the results into the shared list. On failure an error is shown only if an
         * exception was recorded, so a null listing with no exception shows nothing.
         */
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            String err = "onPostExecute resultOk: " + success;

            disconnectGoogleApiClient(); // Reset connection for any potential future connections...

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {

                // Both are null after onDestroy, in which case the results are discarded.
                if ((fileEntries != null) && (fileAdapter != null)) {
                    if (fromDrive) { // DRIVE
                        fileEntries.clear();
                        for (BackupEntry de : driveEntries) {
                            fileEntries.add(de);
                        }
                    }
                    else { // LOCAL DEVICE
                        // Raw File objects are handed to loadBackupFileList, which fills
                        // fileEntries with the entries the adapter shows.
                        loadBackupFileList(localFiles, fileEntries);
                    }

                    fileAdapter.notifyDataSetChanged();
                }
            }
            else if (backupException != null) { // Handle backup exception
                showBackupError(backupException);
            }
        }

        /**
         * Clears any earlier error so a failure from a previous task is not shown again, and reads
         * the backup directory before the background step starts.
         */
        protected final void onPreExecute() {
            backupException = null;
            directoryPath = CgApplication.getBackupDirectory();
            progressDialog = ProgressDialog.show(CgBackupFileListActivity.this, "", getString(R.string.retrieving_files_progress_msg));
        }
    }

    // Task to delete backup files
    public final class DeleteBackupFilesTask extends AsyncTask {

        /**
         * The spinner position: 2 deletes checked rows, 3 all rows, 0 every row from index 5 on, 1
         * every row from index 10 on; any other value selects nothing.
         */
        private int mode;
        /**
         * Filled in onPreExecute on the UI thread and read by deleteFiles in the background; only
         * one of this list and driveIds is used, depending on toTrash.
         */
        private List<String> localPaths = new ArrayList<String>();
        private boolean toTrash;
        private List<DriveId> driveIds = new ArrayList<DriveId>();
        /**
         * These two counters are reset in onPreExecute and increase once per target, so together
         * they equal the number of paths or Drive ids handled before any exception.
         */
        private int deletedCount = 0;
        private int failedCount = 0;
        private GoogleApiClient driveClient;

        private ProgressDialog progressDialog;

        public DeleteBackupFilesTask(int mode, GoogleApiClient driveClient, boolean toTrash) {
            this.mode = mode;
            this.driveClient = driveClient;
            this.toTrash = toTrash;
        }

        /**
         * Result is true only when nothing failed, so an empty selection gives true with
         * deletedCount 0. If an exception escapes, the result stays false and backupException
         * stays null, so onPostExecute reports the failed count or an unknown error.
         */
        private Boolean deleteFiles() {
            Boolean result = false;

            try {
                if (toTrash) { // Google Drive
                    for(DriveId driveId : driveIds) {
                        if (trashDriveFile(driveClient, driveId)) {
                            deletedCount++;
                        } else {
                            failedCount++;
                        }
                    }
                }
                else {
                    for (String path : localPaths) {
                        if (new File(path).delete()) {
                            deletedCount++;
                        } else {
                            failedCount++;
                        }
                    }
                }

                result = (failedCount == 0);
            } catch (Exception e) {
                String er = "BackupFileDeleteTask unexpected exception:" + e.getMessage();
            }

            return result;
        }

        protected final Object doInBackground(Object[] args) {
            return deleteFiles();
        }

        /**
         * Reloads the list when anything was removed, then picks a toast. Example: trashing 3
         * Drive files with no failures shows the trashed text and 3, a blank line and the Drive
         * trash note; 2 local failures show the not-deleted text and 2.
         */
        protected final void onPostExecute(Object result) {
            Boolean resultOK = (Boolean)result; // true or false
            String err = "onPostExecute resultOK: " + resultOK;

            disconnectGoogleApiClient(); // Reset connection for any potential future connections...

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // reloadFileList exits at once while a retrieve runs, and fileEntries is null after
            // onDestroy.
            if ((fileEntries != null) && (deletedCount > 0)) { // Reload file list
                reloadFileList();
            }

            String message;
            if (resultOK) {
                if (deletedCount > 0) {
                    if (!toTrash) {
                        message = getString(R.string.no_of_backups_deleted) + " " + deletedCount;
                    } else {
                        message = getString(R.string.no_of_backups_trashed) + " " + deletedCount;
                        if (message.length() > 0) {
                            message += "\n\n";
                        }
                        message += getString(R.string.google_drive_trash_delete_info);
                    }
                } else {
                    if (!toTrash) {
                        message = getString(R.string.no_backup_files_deleted_info);
                    } else {
                        message = getString(R.string.no_backup_files_trashed_info);
                        message += "\n\n";
                        message += getString(R.string.google_drive_trash_delete_info);
                    }
                }
            } else if (backupException != null) { // Handle exception
                showBackupError(backupException);
                return;
            } else {
                if (failedCount > 0) {
                    if (toTrash) {
                        message = getString(R.string.no_of_backups_not_trashed) + " " + failedCount;
                    } else {
                        message = getString(R.string.no_of_backups_not_deleted) + " " + failedCount;
                    }
                } else {
                    message = getString(R.string.unknown_error_deleting_backup_files);
                }
            }
            Toast toast = Toast.makeText(CgBackupFileListActivity.this, message, Toast.LENGTH_LONG);
            toast.show();
        }

        /**
         * Builds the target list from the rows as they are shown now. Selection happens only when
         * the list view's count equals the entry count; otherwise both target lists stay empty and
         * the task reports zero deletions.
         */
        protected final void onPreExecute() {
            backupException = null;
            deletedCount = 0;
            failedCount = 0;

            int total = fileListView.getCount();
            int size = fileEntries.size();

            if (total == size) {
                if (mode == 2) { // Checked entries only
                    for (int pos = 0; pos < size; pos++) {
                        BackupEntry entry = fileEntries.get(pos);
                        // Picks the rows the user ticked.
                        if (entry.selected) {
                            if (toTrash) {
                                driveIds.add(entry.driveId);
                            } else {
                                localPaths.add(entry.path);
                            }
                        }
                    }
                }
                else {
                    // Every entry from the first index to delete up to the last one
                    int last = size - 1;
                    int first;

                    if (mode == 3) {
                        first = 0;
                    } else if (mode == 0) {
                        first = 5;
                    } else if (mode == 1) {
                        first = 10;
                    } else {
                        first = -1;
                    }
                    // Example: with 8 entries and mode 0, first is 5 and last is 7, so entries 5,
                    // 6 and 7 are targeted and 0 to 4 are kept. With 4 entries first 5 exceeds
                    // last 3, and an empty list gives last -1, so nothing is targeted.
                    if ((first >= 0) && (last >= 0) && (first <= last)) {
                        for (int pos = first; pos <= last; pos++) {
                            BackupEntry entry = fileEntries.get(pos);
                            if (toTrash) {
                                driveIds.add(entry.driveId);
                            } else {
                                localPaths.add(entry.path);
                            }
                        }
                    }
                }
            }

            String message = "";
            // The progress text follows the current radio selection, not toTrash, though both were
            // taken from the same selection when the task was created.
            if (isGoogleDriveSelected()) {
                message = getString(R.string.trashing_files_progress_msg);
            } else {
                message = getString(R.string.deleting_files_progress_msg);
            }

            progressDialog = ProgressDialog.show(CgBackupFileListActivity.this, "", message);
        }
    }

}
