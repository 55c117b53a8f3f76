/*
 * Screen that runs the inherited importXmlFile off the UI thread and lets the user check for, or
 * delete, the XML file at getXmlFilePath(). An import starts only when that file exists. The
 * ImportTask shows a progress dialog, runs the import on a worker thread, then dismisses the
 * dialog, raises three reload flags on the shared CgApplication instance and reports the outcome
 * in a toast. The importTask field is shared by the import button, onKeyDown and onResume. While
 * the task is not FINISHED, further taps are ignored, Back shows a please-wait dialog, and
 * onResume clears the application's locked flag so the screen stays open. Info dialogs use
 * AlertDialogFragment tags that onResult absorbs.
 */
package com.zenvaria.codeguard.pro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class CgImportActivity extends DriveBackupBase implements TextCallback
{
    /**
     * Panel shown only when CgApplication.isStorageMounted() returns false in onCreate;
     * sdcardWritableLayout below is its exact opposite.
     */
    private LinearLayout sdcardNotPresentLayout;
    private LinearLayout sdcardWritableLayout;
    
    /**
     * Null until the first import starts, then replaced by a fresh task each time, because an
     * AsyncTask instance can be executed only once.
     */
    private ImportTask importTask = null;

    private View.OnClickListener importClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            // The file's existence is checked first: a missing file shows the not-found dialog and
            // no task is created.
            if (xmlFileExists()) {
                // A PENDING or RUNNING task blocks a second start, so repeated taps during an
                // import are ignored silently.
                if ((importTask == null) || (importTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                    importTask = new ImportTask();
                    // The path is captured before execute so the success toast names the file that
                    // was read.
                    importTask.filePath = getXmlFilePath();
                    importTask.execute((Object[]) null);
                }
            } else {
                AlertDialogFragment.show(
                    CgImportActivity.this,
                    "X_XML_FILE_NOT_FOUND_DLG_TAG",
                    getString(R.string.xml_file_info_title),
                    getString(R.string.xml_file_not_found_msg) + ":\n\n" + getXmlFilePath(),
                    getString(R.string.ok), "", "");
            }
        }
    };
    
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            if (xmlFileExists()) {
                // Deletion is attempted only when the file exists. A false return shows a dialog
                // with the path, while success gives no feedback.
                if (!deleteXmlFile()) {
                    AlertDialogFragment.show(
                        CgImportActivity.this,
                        "X_COULD_NOT_DELETE_XML_FILE_DLG_TAG",
                        getString(R.string.attention_title),
                        getString(R.string.could_not_delete_xml_file_msg) + ":\n\n" + getXmlFilePath(),
                        getString(R.string.ok), "", "");
                }
            } else {
                AlertDialogFragment.show(
                    CgImportActivity.this,
                    "X_XML_FILE_NOT_FOUND_DLG_TAG",
                    getString(R.string.xml_file_info_title),
                    getString(R.string.xml_file_not_found_msg) + ":\n\n" + getXmlFilePath(),
                    getString(R.string.ok), "", "");
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            // Only reports whether the file exists, with its path; the file is not read or
            // changed.
            if (xmlFileExists()) {
                AlertDialogFragment.show(
                    CgImportActivity.this,
                    "X_XML_FILE_FOUND_DLG_TAG",
                    getString(R.string.xml_file_info_title),
                    getString(R.string.xml_file_found_msg) + ":\n\n" + getXmlFilePath(),
                    getString(R.string.ok), "", "");
            } else {
                AlertDialogFragment.show(
                    CgImportActivity.this,
                    "X_XML_FILE_NOT_FOUND_DLG_TAG",
                    getString(R.string.xml_file_info_title),
                    getString(R.string.xml_file_not_found_msg) + ":\n\n" + getXmlFilePath(),
                    getString(R.string.ok), "", "");
            }
        }
    };
    
    @Override
    public final void onResult(String dialogTag, int result, CharSequence resultValue) {
        // Tags raised by this screen need no follow-up, so their branches are empty. Any other tag
        // falls through to super.onResult, so a new dialog tag added here needs its own branch.
        if (dialogTag.equals("X_IMPORT_XML_IN_PROGRESS_DLG_TAG")) {
            //this handles the import in progress dialog
        } else if (dialogTag.equals("X_XML_FILE_FOUND_DLG_TAG")) {
            //this handles the XML file found info dialog
        } else if (dialogTag.equals("X_XML_FILE_NOT_FOUND_DLG_TAG")) {
            //this handles the XML file not found info dialog
        } else if (dialogTag.equals("X_COULD_NOT_DELETE_XML_FILE_DLG_TAG")) {
            //this handles the XML file could not be deleted info dialog
        } else {
            super.onResult(dialogTag, result, resultValue);
        }
    }
 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	setContentView(R.layout.import_layout);
    	
        sdcardNotPresentLayout = (LinearLayout) findViewById(R.id.sdcard_not_present);
    	sdcardWritableLayout = (LinearLayout) findViewById(R.id.sdcard_writable);

    	Button importXmlButton = (Button) findViewById(R.id.import_xml_btn);
    	importXmlButton.setOnClickListener(importClickListener); 

    	Button deleteXmlFileButton = (Button) findViewById(R.id.delete_xml_file_btn);
    	deleteXmlFileButton.setOnClickListener(deleteClickListener); 

    	Button cancelButton = (Button) findViewById(R.id.cancel_btn1);
    	cancelButton.setOnClickListener(cancelClickListener); 

    	Button checkXmlFileButton = (Button) findViewById(R.id.check_xml_file_btn);
    	checkXmlFileButton.setOnClickListener(checkClickListener); 

    	// Exactly one panel is visible; the choice is made once here and is not re-checked when
    	// the activity resumes.
    	if (CgApplication.isStorageMounted()) {
    		sdcardWritableLayout.setVisibility(View.VISIBLE);
	        sdcardNotPresentLayout.setVisibility(View.GONE);
    	} else {
    		sdcardWritableLayout.setVisibility(View.GONE);
	        sdcardNotPresentLayout.setVisibility(View.VISIBLE);
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // The menu's item_info entry is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.restore_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while an import is not FINISHED, so the activity cannot be closed
        // mid-import. Other keys, and Back when no import is running, go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
            (importTask != null) &&
            (!importTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            AlertDialogFragment.show(
                this,
                "X_IMPORT_XML_IN_PROGRESS_DLG_TAG",
                getString(R.string.please_wait_title),
                getString(R.string.import_in_progress_warn),
                getString(R.string.ok), "", "");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.item_info:
            // Opens the information screen; any other item goes to super.
            startActivity(new Intent(this, CgInformationActivity.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    };

    @Override
    public void onResume() {
        super.onResume();

        // During a running import the shared locked flag is cleared before it is tested, so coming
        // back mid-import keeps this screen open. Otherwise a set flag finishes the activity at
        // once.
        if ((importTask != null) && (!importTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            CgApplication.getInstance().locked = false;
        }
        if (CgApplication.getInstance().locked) {
            finish();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    };

    @Override
    public void onStop() {
        super.onStop();
    };

    /**
     * An inner class so its callbacks can reach the activity's getString and importXmlFile.
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread.
     */
    private final class ImportTask extends AsyncTask<Object, Void, Object> {
        private ProgressDialog progressDialog = null;
        /**
         * Assigned by the import click listener before execute; used only in the success message.
         */
        String filePath = "";
        
        protected final void onPreExecute() {
            progressDialog = ProgressDialog.show(
                CgImportActivity.this, "", getString(R.string.import_progress_msg));
        }
        
        protected final Object doInBackground(Object... args) {
            // Must return a Boolean, since onPostExecute casts the result and calls booleanValue.
            return importXmlFile();
        }
        
        protected final void onPostExecute(Object result) {
            Boolean xmlFileImported = (Boolean) result;
            // Dismissed before the toast so the progress dialog does not cover the result.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The three reload flags are raised on both outcomes; the result is not checked before
            // setting them.
            CgApplication.getInstance().reloadPinList = true;
            CgApplication.getInstance().reloadAccountList = true;
            CgApplication.getInstance().reloadComboList = true;
            String message = null;
            // On success the message is the success text, a colon, a newline, then the path, e.g.
            // "<success text>:\n/path/file.xml". On failure it is the failure text with no path.
            if (xmlFileImported.booleanValue()) {
                message = getString(R.string.import_success_info) + ":\n" + filePath;
            } else {
                message = getString(R.string.import_failure_info);
            }
            Toast toast = Toast.makeText(CgImportActivity.this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
