/*
 * Lets the user pick a backup from local storage or a Google Drive folder, choose a restore mode,
 * give an optional password, and copy the backup's entries into the app database. Choosing a
 * source calls reloadFileList. For local storage it runs FileListTask directly; for Drive it first
 * connects the API client with purpose RestoreGetAllFiles, and onConnected resumes the load. The
 * restore button shows a confirmation dialog, and its positive answer in onResult becomes a mode
 * for startOperation, which (through a RestoreBackup connection for Drive) reaches performRestore
 * and then RestoreTask. The flags googleApiClient, connectPurpose, resolutionPending,
 * operationPending and backupException come from DriveBackupBase and are shared by both tasks and
 * all connection callbacks.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import javax.crypto.SecretKey;

public class CgRestoreActivity extends DriveBackupBase implements TextCallback
{
  private Spinner            fileListSpinner;
  private ArrayAdapter<String>   fileAdapter;
  /**
   * Kept index-aligned with fileAdapter, so the spinner position picked in performRestore selects
   * the matching entry here.
   */
  private ArrayList<BackupEntry> backupEntries;
  private LinearLayout       sdcardNotPresentLayout, sdcardReadableLayout;
  private RadioGroup         restoreFromGroup;
  private RadioButton        localDeviceButton;
  private Spinner            restoreModeSpinner;
       private TextView      selectBackupText;
       private EditText      passwordEdit;
  
       private FileListTask  fileListTask = null;
       private RestoreTask   restoreTask = null;
       /**
        * 0 inserts without duplicate filtering, 1 inserts with duplicate filtering, and 2 erases
        * the account, pin and item tables first; the numbers are the restoreModeSpinner positions.
        */
       private int           restoreMode;
  
       /**
        * Set just before the programmatic setChecked in onCreate, so that single callback is
        * skipped and the first file list load is left to onResume.
        */
       private boolean       ignoreCheckChange = false;
       
  private View.OnClickListener restoreClickListener = new View.OnClickListener() 
  {
    public final void onClick(View view) 
    {
      // With storage unreadable nothing starts; the view is only switched to the not-present
      // layout.
      if( CgApplication.isStorageReadable() )
      {
        String fragTag;
        String title, message;
        String okBtnText, cancelBtnText;

        // Position -1 means the spinner is empty, so there is nothing to restore and a warning is
        // shown instead.
        if( fileListSpinner.getSelectedItemPosition() != -1 )
        {
          switch( restoreModeSpinner.getSelectedItemPosition() )
          {
            case 0:
              fragTag = "R_REPLACE_EXISTING_ENTRIES_DLG_TAG";
              title = getString( R.string.confirmation_title );
              message = getString( R.string.replace_existing_entries_query );
              okBtnText = getString( R.string.yes );
              cancelBtnText = getString( R.string.cancel );
              break;
              
            case 1:
              fragTag = "R_KEEP_EXISTING_ENTRIES_DLG_TAG";
              title = getString( R.string.confirmation_title );
              message = getString( R.string.keep_existing_entries_query );
              okBtnText = getString( R.string.yes );
              cancelBtnText = getString( R.string.cancel );
              break;
              
            case 2:
              // Erase mode opens its dialog directly; the restore still only starts when onResult
              // sees this tag with a positive answer.
              AlertDialogFragment.show( CgRestoreActivity.this, "R_ERASE_EXISTING_ENTRIES_DLG_TAG", getString( R.string.confirmation_title ), 
                  getString( R.string.erase_existing_entries_query ), getString( R.string.yes ), getString( R.string.cancel ), "" );
              return;
              
            default:
              return;
          }
        }
        else
        {
          fragTag = "R_NO_BACKUPS_WARN_DLG_TAG";
          title = getString( R.string.please_wait_title );
          message = getString( R.string.no_backups_warn );
          okBtnText = getString( R.string.ok );
          cancelBtnText = "";
        }
        
        // No restore starts here; onResult maps the tag back to a mode after the user confirms.
        AlertDialogFragment.show( CgRestoreActivity.this, fragTag, title, message, okBtnText, cancelBtnText, "" );
      }
      else
      {
        updateStorageView();
      }
    }
  };
  
  private View.OnClickListener manageBackupsClickListener = new View.OnClickListener() 
  {
    public final void onClick(View view) 
    {
      Intent intent = new Intent( CgRestoreActivity.this, CgBackupFileListActivity.class );
      // Request code 1 only refreshes the storage view on return; code 2 is kept for the Play
      // services resolution.
      startActivityForResult( intent, 1 );
    }
  };
  
  private View.OnClickListener cancelClickListener = new View.OnClickListener() 
  {
    public final void onClick( View view )
    {
      finish();
    }
  };
  
       /**
        * Lists the available backups off the UI thread and fills backupEntries and the spinner
        * adapter when it finishes.
        */
       public final class FileListTask extends AsyncTask<Object, Object, Boolean>
  {
    private boolean              useDrive;
    private ProgressDialog       progressDialog;
    private GoogleApiClient      apiClient;
    private File[]               backupFiles;
    private ArrayList<BackupEntry> entries;
    private String               backupDir;
    
    public FileListTask( GoogleApiClient apiClient, boolean useDrive )
    {
      this.apiClient = apiClient;
      this.useDrive = useDrive;
    }
    
    protected void onPreExecute()
    {
      // Clears any error left by an earlier task, so onPostExecute only reports a failure from
      // this run.
      backupException = null;
      
      backupDir = CgApplication.getBackupDirectory();
      progressDialog = ProgressDialog.show( CgRestoreActivity.this, "", getString( R.string.retrieving_files_progress_msg ) );
    }
       
    protected Boolean doInBackground( Object... params )
    {
      return loadFileList();
    }
    
    /**
     * Returns false with backupException still null when the Drive listing or listFiles gives null
     * (for example a missing directory); onPostExecute then only refreshes the view and shows no
     * error. A BackupException is kept as is, and any other exception is wrapped with
     * UNKNOWN_EXCEPTION.
     */
    private Boolean loadFileList()
    {
      Boolean resultOk = false;
      
      backupFiles = null;
      entries = null;
      
      try
      {
        if( useDrive )
        {
          entries = getFilesInGoogleDriveFolder( apiClient );
          if( entries == null )
          {
            return resultOk;
          }
        }
        else
        {
          File backupFolder = new File( backupDir );
          backupFiles = backupFolder.listFiles();
          if( backupFiles == null )
          {
            return resultOk;
          }
        }
   
        resultOk = true;
      }
      catch( BackupException e )
      {
        backupException = e;
      }
      catch( Exception e )
      {
        // resultOk stays false
        backupException = new BackupException( "Exception: " + e.getMessage(), BackupException.ErrorCode.UNKNOWN_EXCEPTION );
      }
  
      return resultOk;
    }
    
    protected void onPostExecute( Boolean resultOK )
    {
      // The client is disconnected after every listing, so a later Drive restore always goes
      // through a fresh connect in startOperation.
      disconnectGoogleApiClient();
      
      if( progressDialog != null )
      {
        progressDialog.dismiss();
      }

      if( resultOK )
      {
        // onDestroy nulls both fields, so a task that finishes after the activity is gone skips
        // the UI update.
        if( backupEntries != null && fileAdapter != null )
        {
          if( useDrive )
          {
            // The Drive result replaces the list object; for local files, backupEntries itself is
            // passed to loadBackupFileList together with the listed files.
            backupEntries = entries;
          }
          else
          {
            loadBackupFileList( backupFiles, backupEntries );
          }
          
          // Labels are added in list order, which keeps each spinner position equal to its
          // backupEntries index.
          for( BackupEntry backupEntry : backupEntries )
          {
            fileAdapter.add( backupEntry.dateText );
          }
          
          updateStorageView();
          
          fileAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        if( backupException != null )
        {
          showBackupError( backupException );
        }
        
        updateStorageView();
      }
    }
  }
    
  /**
   * Decrypts the chosen backup into a temporary database, optionally erases the live tables, then
   * copies the entries across; the temp and downloaded files are cleaned up on both success and
   * failure.
   */
  private final class RestoreTask extends AsyncTask<Void, Object, Boolean>
  {
    private int       mode;
    private ProgressDialog progressDialog;
    private GoogleApiClient apiClient;
    private String        backupPath;
    private DriveId       driveId;
    private CodeGuardDatabase tempDatabase;
    
    public RestoreTask( int restoreMode, String backupPath, GoogleApiClient apiClient, DriveId driveId )
    {
      this.mode = restoreMode;
      this.backupPath = backupPath;
      this.apiClient = apiClient;
      this.driveId = driveId;
    }
    
    protected void onPreExecute()
    {
      backupException = null;
      
      // Created on the UI thread under the temp file name that readBackupToTempDb then fills in
      // the background.
      tempDatabase = new CodeGuardDatabase( CgRestoreActivity.this, getTempDbFileName() );
      
      progressDialog = ProgressDialog.show( CgRestoreActivity.this, "", getString( R.string.restore_progress_msg ) );
    }

    protected Boolean doInBackground( Void... params )
    {
      return runRestore();
    }

    /**
     * A non-null driveId selects the Drive source, otherwise backupPath is read; both use the
     * TERTIARY key. A false result from any step is turned into a BackupException, so every
     * failure reaches onPostExecute with backupException set.
     */
    private Boolean runRestore()
    {
      CodeGuardDatabase database;
      boolean resultOk = false;

      try
      {
        // read backup to temp db
        if( driveId != null )
        {
          readBackupToTempDb( CryptoUtil.KeyType.TERTIARY_KEY, null, apiClient, driveId );
        }
        else
        {
          readBackupToTempDb( CryptoUtil.KeyType.TERTIARY_KEY, backupPath, null, null );
        }
        
        // open temp db
        resultOk = tempDatabase.open();
        
        if( resultOk )
        {
          // delete existing entries if necessary
          database = CgApplication.getInstance().database;
     
          // Item rows are deleted only if deleting pin rows succeeded, and a false from either
          // skips the insert.
          if( mode == 2 )
          {
            database.deleteAllRows( "account" );
            resultOk = database.deleteAllRows( "pin" );
            if( resultOk )
            {
              resultOk = database.deleteAllRows( "item" );
            }
          }
          
          // Mode 1 passes true so insertEntries filters duplicates; modes 0 and 2 pass false.
          if( resultOk )
          {
            // insert entries, filter duplicates if necessary
            resultOk = insertEntries( CgApplication.getInstance().database, tempDatabase, null, mode == 1 );
          }
          
          // close temp database
          tempDatabase.close();
        }
        
        if( !resultOk )
        {
          // Turns a plain false result into an error code so the failure is reported by the shared
          // error dialog.
          throw new BackupException( "Unknown error", BackupException.ErrorCode.L );
        }
      }
      catch( BackupException e )
      {
        backupException = e;
        
        // The exception may come after open succeeded, so the temp database is closed here to
        // avoid leaving it open.
        if( tempDatabase.isOpen() )
        {
          tempDatabase.close();
        }
      }
      catch( Exception e )
      {
        resultOk = false;
        backupException = new BackupException( "Exception: " + e.getMessage(), BackupException.ErrorCode.UNKNOWN_EXCEPTION );
        
        if( tempDatabase.isOpen() )
        {
          tempDatabase.close();
        }
      }

      // Runs after both the success and failure paths, so temp files never outlive the task.
      cleanUpTempAndBackupFiles( false );

      return resultOk;
    }

    protected void onPostExecute( Boolean resultOk )
    {
      disconnectGoogleApiClient();
      
      if( progressDialog != null )
      {
        progressDialog.dismiss();
      }
      
      // Set even when the restore fails, because rows may already have been deleted or inserted
      // before the failure.
      CgApplication.getInstance().reloadPinList = true;
      CgApplication.getInstance().reloadAccountList = true;
      CgApplication.getInstance().reloadComboList = true;
            
      updateStorageView();
      
      if( resultOk )
      {
        Toast.makeText( CgRestoreActivity.this, R.string.restore_completed_info, Toast.LENGTH_LONG ).show();
      }
      else if( backupException != null )
      {
        showBackupError( backupException );
      }
    }
  }
  
  /**
   * Saves the mode, then restores local backups at once. For Drive it builds the client if needed
   * and reconnects with purpose RestoreBackup, and onConnected then calls performRestore. Nothing
   * happens while a resolution is pending or a restore is still running.
   */
  private void startOperation( int newRestoreMode )
  {
    if( restoreTask == null || restoreTask.getStatus().equals( AsyncTask.Status.FINISHED ) )
    {
      this.restoreMode = newRestoreMode;
      
      if( !resolutionPending )
      {
        if( isGoogleDriveSelected() )
        {
          if( checkGooglePlayServices() )
          {
            if( googleApiClient == null )
            {
              googleApiClient = buildGoogleApiClient();
            }
            
            // A set operationPending swallows this one request and is cleared, so the next attempt
            // connects.
            if( operationPending )
            {
              operationPending = false;
            }
            else
            {
              // Disconnecting first ensures onConnected fires again under the new purpose even if
              // the client was already connected.
              disconnectGoogleApiClient();
              connectGoogleApiClient( ConnectPurpose.RestoreBackup );
            }
          }
        }
        else
        {
          performRestore();
        }
      }
    }
  }

  /**
   * Empties the list and spinner at once so no stale entry can be picked during the load. It then
   * lists local files directly, or for Drive connects with purpose RestoreGetAllFiles.
   */
  private void reloadFileList()
  {
    if( fileListTask == null || fileListTask.getStatus().equals( AsyncTask.Status.FINISHED ) )
    {
      backupEntries.clear();
      
      fileAdapter.clear();
      fileAdapter.notifyDataSetChanged();
      
      if( !resolutionPending )
      {
        if( isGoogleDriveSelected() )
        {
          if( checkGooglePlayServices() )
          {
            if( googleApiClient == null )
            {
              googleApiClient = buildGoogleApiClient();
            }
            
            if( operationPending )
            {
              operationPending = false;
            }
            else
            {
              disconnectGoogleApiClient();
              connectGoogleApiClient( ConnectPurpose.RestoreGetAllFiles );
            }
          }
          else
          {
            // Without Play services the source falls back to local; setChecked fires
            // sourceChangeListener, which reloads the list from local storage.
            selectLocalDevice();
          }
        }
        else
        {
          startFileListTask();
        }
      }
    }
  }
  
  private void startFileListTask()
  {
    if( fileListTask == null || fileListTask.getStatus().equals( AsyncTask.Status.FINISHED ) )
    {
      // A Drive listing needs a connected client; when it is not connected, onConnected calls this
      // method again once the connection is made.
      if( !isGoogleDriveSelected() || isGoogleApiClientConnected() )
      {
        fileListTask = new FileListTask( googleApiClient, isGoogleDriveSelected() );
        fileListTask.execute( (Object[])null );
      }
    }
  }
  
  /**
   * An empty trimmed password uses the app secret and secretBytes as the token. Otherwise the
   * token is the trimmed text, while the key bytes come from the untrimmed text: "  abc " gives
   * the token "abc" but a key seeded from "  abc ". If key creation fails, a toast is shown and no
   * task starts.
   */
  private void performRestore()
  {
    if( restoreTask == null || restoreTask.getStatus().equals( AsyncTask.Status.FINISHED ) )
    {
      String password = passwordEdit.getText().toString();
      
      // Cleared first, so a failed key derivation leaves an empty token rather than the previous
      // one.
      CgApplication.getInstance().setToken( "" );

      String trimmedPassword = password.trim(); 
      if( trimmedPassword.length() == 0 )
      {
        CgApplication.getInstance().setToken( CgApplication.getInstance().secret );
        CgApplication.getInstance().tokenBytes = CgApplication.getInstance().secretBytes;
      }
      else
      {
        try
        {
          CgApplication.getInstance().setToken( trimmedPassword );
          SecretKey key = CryptoUtil.generateSeededKey( password.getBytes() );
          CgApplication.getInstance().tokenBytes = key.getEncoded();
        }
        catch( Exception e )
        {
          Toast.makeText( CgRestoreActivity.this, "Failed to create restore key", Toast.LENGTH_LONG ).show();
          return;
        }
      }
      
      passwordEdit.setText( "" );
      
      int backupFileSelectionIndex = fileListSpinner.getSelectedItemPosition();
      
      // The bound check guards against a list that was cleared by a reload after the spinner
      // position was read.
      if( backupFileSelectionIndex != -1 && backupFileSelectionIndex < backupEntries.size() )
      {
        BackupEntry backupEntry = backupEntries.get( backupFileSelectionIndex );
      
        if( isGoogleDriveSelected() )
        {
          startRestore( restoreMode, null, googleApiClient, backupEntry.driveId );
        }
        else
        {
          startRestore( restoreMode, backupEntry.path, null, null );
        }
      }
    }
  }
  
  private void startRestore( int restoreMode, String backupPath, GoogleApiClient apiClient, DriveId driveId )
  {
    if( restoreTask == null || restoreTask.getStatus().equals( AsyncTask.Status.FINISHED ) )
    {
      // A local restore (driveId null) always runs; a Drive restore needs a connected client.
      if( driveId == null || isGoogleApiClientConnected() )
      {
        restoreTask = new RestoreTask( restoreMode, backupPath, apiClient, driveId );
        restoreTask.execute( (Void[])null );
      }
    }
  }
  
  private void updateStorageView()
  {
    if( CgApplication.isStorageReadable() )
    {
      sdcardReadableLayout.setVisibility( View.VISIBLE );
      sdcardNotPresentLayout.setVisibility( View.GONE );
    }
    else
    {
      sdcardReadableLayout.setVisibility( View.GONE );
      sdcardNotPresentLayout.setVisibility( View.VISIBLE );
    }
  }
  
  private RadioGroup.OnCheckedChangeListener sourceChangeListener = new RadioGroup.OnCheckedChangeListener() 
  {
    // Both sources refresh the label and reload the list; choosing Drive also clears
    // operationPending, so the reload really connects instead of being swallowed by a leftover
    // flag.
    public void onCheckedChanged( RadioGroup group, int checkedId ) 
    {
      if( ignoreCheckChange )
      {
        ignoreCheckChange = false;
        return;
      }

      switch( checkedId )
      {
        case R.id.local_device_btn:
          updateSourceLabel();
          reloadFileList();
          break;
  
        case R.id.google_drive_btn:
          updateSourceLabel();
          
          operationPending = false;
          reloadFileList();
          break;
      }
    }
  };
  
  private void updateSourceLabel()
  {
    if( isGoogleDriveSelected() )
    {
      selectBackupText.setText( getString( R.string.select_google_drive_backup ) );
    }
    else
    {
      setLocalDeviceLabel();
    }
  }
      
  /**
   * The source is read from the radio group on every call, so each branch follows the current
   * selection, including a fallback switch to local.
   */
  private boolean isGoogleDriveSelected()
  {
    return restoreFromGroup.getCheckedRadioButtonId() == R.id.google_drive_btn;
  }
  
  private void selectLocalDevice()
  {
    localDeviceButton.setChecked( true );
    setLocalDeviceLabel();
  }
  
  private void setLocalDeviceLabel()
  {
    selectBackupText.setText( getString( R.string.select_local_device_backup ) );
  }
  
  @Override
  public void onConnectionSuspended( int cause )
  {
    super.onConnectionSuspended( cause );
  }
  
  @Override
  public void onConnected( Bundle connectionHint )
  {
    super.onConnected( connectionHint );

    // connectPurpose routes each completed connection back to the step that asked for it.
    switch( connectPurpose )
    {
      case RestoreGetAllFiles:
        startFileListTask();
        break;
        
      case RestoreBackup:
        performRestore();
        break;
        
      default:
        break;
    }
  }
  
  @Override
  public void onConnectionFailed( ConnectionResult result )
  {
    super.onConnectionFailed( result );
    
    // Only one resolution runs at a time, and resolutionPending makes startOperation and
    // reloadFileList do nothing until it is cleared.
    if( !resolutionPending )
    {
      if( result.hasResolution() )
      {
        try
        {
          resolutionPending = true;
          // Request code 2 is handled in onActivityResult, which clears resolutionPending.
          result.startResolutionForResult( this, 2 );
        }
        catch( IntentSender.SendIntentException e ) 
        {
          // resolution could not be started, try reconnection
          connectGoogleApiClient( connectPurpose );
        }
      }
      else 
      {
        showGooglePlayErrorDialog( result.getErrorCode() );
        resolutionPending = true;
      }
    }
  }
  
  @Override
  public void onResult( String fragTag, int result, CharSequence extra )
  {
    int mode;
    
    // These dialogs are informational only, so their answers need no action.
    if( fragTag.equals( "R_RESTORE_IN_PROGRESS_DLG_TAG" ) )
    {
      return;
    }
    
    if( fragTag.equals( "R_RETRIEVING_BACKUP_FILES_IN_PROGRESS_DLG_TAG" ) )
    {
      return;
    }
    
    if( fragTag.equals( "R_NO_BACKUPS_WARN_DLG_TAG" ) )
    {
      return;
    }
    
    // Each confirmation tag maps to the same mode number as its restoreModeSpinner position; a
    // negative answer falls through to the base class.
    if( fragTag.equals( "R_REPLACE_EXISTING_ENTRIES_DLG_TAG" ) && AlertDialogFragment.isPositiveButton( result ) )
    {
      mode = 0;
    }
        
    else if( fragTag.equals( "R_KEEP_EXISTING_ENTRIES_DLG_TAG" ) && AlertDialogFragment.isPositiveButton( result ) )
    {
      mode = 1;
    }
    
    else if( fragTag.equals( "R_ERASE_EXISTING_ENTRIES_DLG_TAG" ) && AlertDialogFragment.isPositiveButton( result ) )
    {
      mode = 2;
    }
    
    else
    {
      super.onResult( fragTag, result, extra );
      return;
    }

    startOperation( mode );
  }
  
  @Override   
  public void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    switch( requestCode )
    {
      // returned from the backup file list
      case 1:
        updateStorageView();
        break;
        
      // returned from the Google Play services resolution
      case 2:
        resolutionPending = false;
        // A declined or failed resolution switches the source to local and sets operationPending,
        // so the next Drive request is swallowed once.
        if( resultCode != RESULT_OK )
        {
          operationPending = true;
          selectLocalDevice();
        }
        break;
        
      default:
        super.onActivityResult( requestCode, resultCode, data );
    }
  }

  @Override
  public void onConfigurationChanged( Configuration newConfig )
  {
    super.onConfigurationChanged( newConfig );
  }
  
  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    
    setContentView( R.layout.restore );
    
    sdcardNotPresentLayout = (LinearLayout)findViewById( R.id.sdcard_not_present );
    sdcardReadableLayout   = (LinearLayout)findViewById( R.id.sdcard_readable );
    
    fileListSpinner = (Spinner)findViewById( R.id.file_list_spinner );
    fileAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item );
    fileAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
    fileListSpinner.setAdapter( fileAdapter );
    backupEntries = new ArrayList<BackupEntry>();
    
    restoreModeSpinner = (Spinner)findViewById( R.id.restore_mode_spinner );
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.restore_mode_display_options, 
        android.R.layout.simple_spinner_item );
    adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
    restoreModeSpinner.setAdapter( adapter );

    // The mode saved in onDestroy is restored, so the last chosen mode is kept between sessions.
    int mode = CgAppPreferencesActivity.getRestoreMode( this );
    restoreModeSpinner.setSelection( mode );
    
    passwordEdit = (EditText)findViewById( R.id.backup_file_password_edit );
    
    Button restoreBtn = (Button)findViewById( R.id.restore_btn );
    restoreBtn.setOnClickListener( restoreClickListener );
    
    Button manageBackupsBtn = (Button)findViewById( R.id.manage_backups_btn );
    manageBackupsBtn.setOnClickListener( manageBackupsClickListener );
    
    Button cancelBtn = (Button)findViewById( R.id.cancel_btn1 );
    cancelBtn.setOnClickListener( cancelClickListener );
    
    selectBackupText = (TextView)findViewById( R.id.select_backup_file );
    
    restoreFromGroup = (RadioGroup)findViewById( R.id.restore_from_grp );
    restoreFromGroup.setOnCheckedChangeListener( sourceChangeListener );
    
    localDeviceButton = (RadioButton)findViewById( R.id.local_device_btn );
    findViewById( R.id.google_drive_btn );
    
    // setChecked fires sourceChangeListener; the flag makes that one call return without loading
    // files.
    ignoreCheckChange = true;
    localDeviceButton.setChecked( true );
    
    updateSourceLabel();
    updateStorageView();
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    super.onCreateOptionsMenu( menu );
    
    MenuInflater inflater = getMenuInflater();
    inflater.inflate( R.menu.restore_menu, menu );
    
    return true;
  }

  @Override
  public void onDestroy()
  {
    CgAppPreferencesActivity.disableRestoreFromGoogleDrive( this );
    CgAppPreferencesActivity.setRestoreMode( this, restoreModeSpinner.getSelectedItemPosition() );

    // Nulling these lets a FileListTask that finishes late skip its UI update.
    fileAdapter = null;
    backupEntries = null;
    
    disconnectGoogleApiClient();
    
    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    String fragTag;
    String title;
    int    alertMsgId;
    
    // While either task runs, the back key only shows a wait notice and is consumed by returning
    // true.
    if( keyCode == KeyEvent.KEYCODE_BACK && restoreTask != null && !restoreTask.getStatus().equals( AsyncTask.Status.FINISHED ) )
    {
      fragTag = "R_RESTORE_IN_PROGRESS_DLG_TAG";
      title = getString( R.string.please_wait_title );
      alertMsgId = R.string.restore_in_progress_warn;
    }
    else if( keyCode == KeyEvent.KEYCODE_BACK && fileListTask != null && !fileListTask.getStatus().equals( AsyncTask.Status.FINISHED ) )
    {
      fragTag = "R_RETRIEVING_BACKUP_FILES_IN_PROGRESS_DLG_TAG";
      title = getString( R.string.please_wait_title );
      alertMsgId = R.string.retrieving_files_in_progress_warn;
    }
    else
    {
      return super.onKeyDown( keyCode, event );
    }
    
    AlertDialogFragment.show( CgRestoreActivity.this, fragTag, title, getString( alertMsgId ), getString( R.string.ok ), "", "" );
    
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    switch( item.getItemId() )
    {
      case R.id.item_info:
        Intent intent = new Intent( this, CgInformationActivity.class );
        startActivity( intent );
        return true;
    }
    
    return super.onOptionsItemSelected( item );
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onRestart()
  {
    super.onRestart();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    
    // A running task clears the locked flag so the activity is not finished while that task is
    // still working; otherwise a locked app closes this screen.
    if( ( restoreTask != null && !restoreTask.getStatus().equals( AsyncTask.Status.FINISHED ) ) ||
        ( fileListTask != null && !fileListTask.getStatus().equals( AsyncTask.Status.FINISHED ) ) )
    {
      CgApplication.getInstance().locked = false;
    }
    
    if(  CgApplication.getInstance().locked )
    {
      finish();
    }
    else
    {
      updateStorageView();
      
      // Each resume reloads the file list, which also gives the first load after onCreate, except
      // while a restore is running.
      if( restoreTask == null || restoreTask.getStatus().equals( AsyncTask.Status.FINISHED ) )
      {
        reloadFileList();
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }
}
