/*
 * Screen that backs up the app database to storage and, when its checkbox is ticked, also uploads
 * the backup to Google Drive. A backup click goes through startBackup, which checks storage,
 * pending resolution and Play Services, then connects the Drive client for the Backup purpose, and
 * onConnected runs the task. A failed connection may start a resolution with request code 2, and
 * onActivityResult retries the backup or unticks the box. DriveBackupTask closes the database,
 * writes the backup, reads it back into a temp file, and compares that byte for byte with the
 * database file. It then renames the backup, optionally uploads it, reopens the database and
 * reports the result.
 */
package com.zenvaria.codeguard.pro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.c.a.cj;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.zenvaria.codeguard.pro.BackupException.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CgBackupActivity extends DriveBackupBase implements
		TextCallback {

	/*********************************************************************************/

	private LinearLayout sdcardNotPresentLayout;

	/**
	 * Exactly one of the two storage layouts is visible at a time; updateStorageLayout picks which
	 * from whether storage is mounted.
	 */
	private LinearLayout sdcardWritableLayout;

	/**
	 * Read when a backup starts and passed into the task, and unticked when Play Services is
	 * missing or a Drive resolution is cancelled.
	 */
	private CheckBox copyToDriveCheckBox;

	/**
	 * Backup task instance.
	 */
	private DriveBackupTask backupTask = null;
	
	/*********************************************************************************/

	private void updateStorageLayout() {
		// Called at creation, when a backup is attempted without storage, and after every task, so
		// the screen follows storage being removed or mounted meanwhile.
		if (CgApplication.isStorageMounted())
		{
			sdcardWritableLayout.setVisibility(View.VISIBLE);
			sdcardNotPresentLayout.setVisibility(View.GONE);
			
		} else
		{
			sdcardWritableLayout.setVisibility(View.GONE);
			sdcardNotPresentLayout.setVisibility(View.VISIBLE);
		} 
	}

	private void uncheckDriveCopy()
	{
		copyToDriveCheckBox.setChecked(false);
	}
	
	/*********************************************************************************/

	private View.OnClickListener backupClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			startBackup();
		}
	};

	private View.OnClickListener manageBackupsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Request code 1 is ignored by onActivityResult, so returning from the backup list
			// changes nothing here.
			startActivityForResult(new Intent(CgBackupActivity.this, CgBackupFileListActivity.class), 1);
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/*********************************************************************************/

	private void startBackup()
	{
		// Nothing happens while a Drive resolution is pending, so repeated clicks cannot start a
		// second resolution or connection.
		if (CgApplication.isStorageMounted())
		{
			// no gdrive connection pending?
			if (!resolutionPending)
			{
				if (copyToDriveCheckBox.isChecked())
				{
					// Check for Google Play Services APK.
					if (checkGooglePlayServices())
					{
						if (googleApiClient == null)
						{
							googleApiClient = buildGoogleApiClient();
						}
						// A pending operation consumes this click: the flag is cleared and no
						// connection is made, so the next click connects.
						if (operationPending)
						{
							operationPending = false;
							return;
						}
						// Disconnecting first makes the connect always produce a fresh onConnected
						// with purpose Backup, which is what starts the task.
						disconnectGoogleApiClient();
						connectGoogleApiClient(ConnectPurpose.Backup);
					}
					else 
					{ 
						uncheckDriveCopy(); 
					}
				}
				// no drive copy - just execute the backup task
				else 
				{ 
					executeBackupTask(); 
				}
			}
		} 
		else
		{
			updateStorageLayout();
		}
	}

	private void executeBackupTask() {
		// Starts a task only when none has run or the last one finished, and only if Drive copy is
		// off or the client is connected; a second click during a running backup therefore does
		// nothing.
		if ((backupTask == null || backupTask.getStatus().equals(AsyncTask.Status.FINISHED)) &&
			(!copyToDriveCheckBox.isChecked() || isGoogleApiClientConnected())) {
			// The checkbox state is captured now, so ticking or unticking it while the task runs
			// does not change whether it uploads.
			backupTask = new DriveBackupTask(googleApiClient,
					copyToDriveCheckBox.isChecked());
			backupTask.execute((Void) null);
		}
	}

	/*********************************************************************************/

	@Override
	public void onConnectionSuspended(int cause) {
		super.onConnectionSuspended(cause);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		super.onConnected(connectionHint);

		// connected for copying the db to google drive
		switch (connectPurpose)
		{
		// Only the Backup purpose runs the task; other purposes are left to the base class.
		case Backup:
			executeBackupTask();
			break;
		default:
			break;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		super.onConnectionFailed(result);

		// Show the localized error dialog
		if (!resolutionPending)
		{
			// When the result's a() check passes, a resolution is started with request code 2,
			// which onActivityResult handles by retrying or unticking the box.
			if (result.a()) {
				try {
					resolutionPending = true;
					result.startResolutionForResult(CgBackupActivity.this,
							2);
				} catch (IntentSender.SendIntentException e) {
					// There was an error with the resolution intent. Try again.
					resolutionPending = false;
					connectGoogleApiClient(connectPurpose);
				}
			} else {
				showGooglePlayErrorDialog(result.b);
				// This stays set until a request-code-2 result clears it, and startBackup
				// ignores backup clicks until then.
				resolutionPending = true;
			}
		}
	}

	@Override
	public void onResult(String tag, int button, CharSequence input) {
		// The in-progress warning from onKeyDown has only an OK button, so its result is dropped
		// here instead of being passed to the base class.
		if (!tag.equals("B_BACKUP_IN_PROGRESS_DLG_TAG")) {
			super.onResult(tag, button, input);
		}
	}

	
	/*********************************************************************************/
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			// user returning from the dialog (after connecting gdrive client)
			resolutionPending = false;
			if (resultCode == RESULT_OK)
			{
				startBackup();
			}
			else
			{
				uncheckDriveCopy();
			}
			break;
		// Result of the backup list started by the manage-backups button.
		case 1:
			// nothing to do
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.backup);

		// load elements
		sdcardNotPresentLayout = (LinearLayout) super
				.findViewById(R.id.sdcard_not_present);
		sdcardWritableLayout = (LinearLayout) super
				.findViewById(R.id.sdcard_writable);

		Button backupButton = (Button) super.findViewById(R.id.backup_btn);
		backupButton.setOnClickListener(backupClickListener);
		Button manageBackupsButton = (Button) super
				.findViewById(R.id.manage_backups_btn);
		manageBackupsButton.setOnClickListener(manageBackupsClickListener);
		Button cancelButton = (Button) super.findViewById(R.id.cancel_btn1);
		cancelButton.setOnClickListener(cancelClickListener);
		copyToDriveCheckBox = (CheckBox) findViewById(R.id.copy_backup_to_google_drive_cb);
		copyToDriveCheckBox.setChecked(false);

		// show the layout matching the storage state
		updateStorageLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.backup_menu, menu);

		return true;
	}

	@Override
	public void onDestroy() {
		CgAppPreferencesActivity.disableGoogleDriveCopy(this);
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is swallowed while a task is running, because finishing the activity would drop
			// the progress dialog and the result report.
			if (backupTask != null
					&& !backupTask.getStatus().equals(AsyncTask.Status.FINISHED))
			{
				AlertDialogFragment.show(this, "B_BACKUP_IN_PROGRESS_DLG_TAG", "",
						getString(R.string.backup_in_progress_warn),
						getString(R.string.ok), "", "");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_info:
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
	}

	@Override
	public void onResume() {
		super.onResume();

		// A running backup clears the app lock so the screen is not closed under it; otherwise a
		// locked app finishes this screen.
		if (backupTask != null
				&& !backupTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			CgApplication.getInstance().locked = false; // do not lock while
														// backupTask executes
		}

		// close instance
		if (CgApplication.getInstance().locked)
		{
			finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// stop receiving connection events.
		disconnectGoogleApiClient();
		
		super.onStop();
	}

	/*********************************************************************************/

	/**
	 * Asynchronous task that will make backups.
	 */
	private final class DriveBackupTask extends AsyncTask<Void, String, Boolean> {
		/**
		 * Set after the backup file is renamed: first is the file copied to Drive, second goes to
		 * the Drive metadata builder, third is shown in the success toast.
		 */
		private StringTriple backupPayload = null;

		private ProgressDialog progressDialog;

		private boolean uploadToDrive;
		
		private GoogleApiClient driveClient;

		/**
		 * Recorded in onPreExecute so onPostExecute reopens the database only if it was open
		 * before; a closed database stays closed.
		 */
		private boolean wasDatabaseOpen;
		
		public DriveBackupTask(GoogleApiClient driveClient,boolean uploadToDrive) {
			this.driveClient = driveClient;
			this.uploadToDrive = uploadToDrive;
		}

		/*********************************************************************************/
		
		protected Boolean doInBackground(Void... params) {
			boolean resultOK = false;

			try
			{
				// Order matters: the backup is created, read back into the temp file, then
				// verified, and only a verified backup is renamed and uploaded.
				createBackupFile();
				// write the backup file
				readBackupToTempDb(CryptoUtil.KeyType.SECONDARY_KEY, DriveBackupBase
						.getBackupFilePath(), null, null);
	
				InputStream dbIn = null;
				InputStream tempIn = null;
				
				try
				{
					// read db file
					dbIn = new FileInputStream(
							new File(DriveBackupBase.getDatabasePath()));

					// read temp file
					tempIn = new FileInputStream(
							new File(DriveBackupBase.getTempDbPath()));

					// compare the contents of the two files
					byte[] dbBuffer = new byte[4096];
					byte[] tempBuffer = new byte[4096];
	
					// read the whole db file
					int dbRead;
					// Reads the database in chunks of up to 4096 bytes; a 10000-byte file gives
					// chunks of 4096, 4096 and 1808, then read returns -1 and the loop ends. Each
					// chunk needs a temp read of the same count, else INVALID_READ_LENGTH, and any
					// differing byte throws COMPARISON_MISMATCH.
					while ((dbRead = dbIn.read(dbBuffer, 0, 4096)) > 0)
					{
						// read in the same length from the temp file
						int tempRead = tempIn.read(tempBuffer,0,dbRead);
						if (tempRead != dbRead) {
							throw new BackupException("Invalid read length: " + tempRead, ErrorCode.INVALID_READ_LENGTH);
						}
						
						for (int x=0; x < dbRead; x++)
						{
							if (dbBuffer[x] != tempBuffer[x]) {
								throw new BackupException("Comparison mismatch", ErrorCode.COMPARISON_MISMATCH);
							}
						}
					}
				}
				catch (BackupException ex) {
					// Rethrown unchanged so its own error code is kept; the later catches turn
					// only other failures into COMPARE_IO_ERROR or BACKUP_READ_ERROR.
					throw ex;
				}
				catch (IOException ioex) {
					new StringBuilder("compareTempDbFileWithDbFile() IOException: ").append(ioex.getMessage());
					throw new BackupException("IO error comparing backup file:" + ioex.getMessage(), ErrorCode.COMPARE_IO_ERROR);
				}
				catch (Exception ex) {
					new StringBuilder("compareTempDbFileWithDbFile() Exception: ").append(ex.getMessage());
					throw new BackupException("Error reading backup file:" + ex.getMessage(), ErrorCode.BACKUP_READ_ERROR);
				}
				finally {
					if (dbIn != null) {
						try {
							dbIn.close();
						} catch (IOException e) {
						}
					}
					if (tempIn != null) {
						try {
							tempIn.close();
						} catch (IOException e) {
						}
					}
				}
	
				// Reached only when every chunk matched, so the error flag is cleared before the
				// rename.
				setBackupError(false);
	
				// get the backup file info
				backupPayload = renameBackupFile();
	
				if (uploadToDrive) {
					publishProgress(getString(R.string.backup_progress_msg)
							+ "\n"
							+ getString(R.string.copying_file_to_google_drive));

					// copy the file to google drive
					try {
						// The upload runs on the background thread and blocks on await, so the
						// progress dialog stays up until Drive answers.
						getDriveAppFolder(driveClient);
						DriveId folderId = getOrCreateBackupFolder(driveClient, true);
						DriveContents contents = DriveBackupBase.newDriveContents(driveClient);
						OutputStream out = contents.getOutputStream();
						copyFileToStream(backupPayload.first, out);
						MetadataChangeSet.Builder builder = new MetadataChangeSet.Builder()
								.a(backupPayload.second);
						com.google.android.gms.common.internal.aa.a("application/octet-stream");
						builder.a.b(cj.x, "application/octet-stream");
						builder.a.b(cj.E, false);
						MetadataChangeSet changeSet = builder.build();
						DriveFolder.DriveFileResult fileResult = folderId.asDriveFolder()
								.createFile(driveClient, changeSet, contents).await();
						// A failed status becomes CREATE_FILE_FAILED, with the status's g field in
						// the message.
						if (!fileResult.getStatus().a()) {
							throw new BackupException("createFile error: (" + fileResult.getStatus().g + ")",
									ErrorCode.CREATE_FILE_FAILED);
						}
					}
					catch (BackupException ex) {
						// Keeps CREATE_FILE_FAILED as is; any other upload exception becomes
						// DRIVE_COPY_FAILED.
						throw ex;
					}
					catch (Exception ex) {
						throw new BackupException("copyBackupFileToGoogleDrive exception:"
								+ ex.getMessage(), ErrorCode.DRIVE_COPY_FAILED);
					}
				}
				resultOK = true;
			}
			catch (BackupException dbrex)
			{
				// The error is kept for onPostExecute to show. Other exceptions are kept as an
				// unknown error.
				backupException = dbrex;
				setBackupError(true);
			}
			catch (Exception ex)
			{
				new StringBuilder("Exception:").append(ex.getMessage());
				// Every failure path stores an exception, so onPostExecute always has an error to
				// show when the result is false.
				backupException = new BackupException("Exception:" + ex.getMessage(), ErrorCode.UNKNOWN_EXCEPTION);
				setBackupError(true);
			}
			return resultOK;
		}

		@Override
		protected void onPostExecute(Boolean resultOK) {
			new StringBuilder("onPostExecute resultOK: ").append(resultOK);
			
			// Runs on the UI thread after the work, so the Drive client is released whether or not
			// the upload ran or succeeded.
			disconnectGoogleApiClient();

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// restore connection to the database
			if (wasDatabaseOpen) {
				CgApplication.getInstance().database.open();
			}

			// Storage may have changed during the backup, so the layout is refreshed before the
			// result is shown.
			updateStorageLayout();

			if (resultOK) {
				// Uses the third value of the payload, which is set only on the success path, so
				// it is read only when resultOK is true.
				String successInfo = getString(R.string.backup_completed_info) + "\n" + backupPayload.third;
				if (uploadToDrive) {
					successInfo += "\n\n"
							+ getString(R.string.file_successfully_copied_to_google_drive);
				}
				Toast.makeText(CgBackupActivity.this, successInfo,
						Toast.LENGTH_LONG).show();
			} else {
				if (backupException != null) {
					showBackupError(backupException);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Cleared so an error from a previous run is not shown for this one.
			backupException = null;

			// The database is closed before the background work starts and stays closed until
			// onPostExecute.
			wasDatabaseOpen = CgApplication.getInstance().database.isOpen();
			
			// close the database during the backup
			if (wasDatabaseOpen) {
				CgApplication.getInstance().database.close();
			}

			progressDialog = ProgressDialog.show(CgBackupActivity.this, "",
					getString(R.string.backup_progress_msg));
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (progressDialog != null) {
				// Receives the single message published before the Drive upload, replacing the
				// initial progress text.
				progressDialog.setMessage(values[0]);
			}
		}

	}

}
