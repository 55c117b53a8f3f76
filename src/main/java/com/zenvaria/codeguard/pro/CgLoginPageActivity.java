package com.zenvaria.codeguard.pro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Login page
 */
public class CgLoginPageActivity extends Activity implements TextCallback 
{

    /**
     * The form stays hidden until checkPermissions reports every permission granted. Until then it
     * shows nothing to type into.
     */
    ViewGroup loginForm;                    // login form
    private EditText passwordEdit;          // password input
    private TextView confirmLabel;          // confirm password label
    private EditText confirmEdit;           // confirm password input
    /**
     * The remaining attempt count that the invalid password dialog shows.
     * It is 0 until a wrong-password path stores a value.
     */
    private int remainingAttempts = 0;      // remaining attempts
    private ScreenReceiver screenReceiver;

    /**
     * Shows the invalid password dialog
     */
    private void showInvalidPasswordDialog() 
    {
        String msg = getString(R.string.invalid_password_msg);
        msg += " " + remainingAttempts;

        // Show the invalid password dialog, asking for the right password
        AlertDialogFragment.show(this, "INVALID_PASSWORD_DLG_TAG",
                    getString(R.string.password_invalid_title),
                    msg,
                    getString(R.string.ok),
                    "", "");
    }

    /**
     * Sets the visibility of the confirm password fields
     */
    private void setConfirmFieldsVisibility(int visibility) 
    {
        confirmLabel.setVisibility(visibility);
        confirmEdit.setVisibility(visibility);
    }

    /**
     * Listens for login button clicks
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() 
    {
        @Override
        public final void onClick(View v) 
        {
            // Captured before any open attempt. It later decides which keystore branch runs,
            // whether the stored info record is checked, and whether a failed login erases the
            // database or only closes it.
            boolean databaseExisted;
            // Stays false on every early exit. Only the final writeInfoEntry result can make the
            // login succeed.
            boolean success = false;

            // Clear the secret
            CgApplication.getInstance().setSecret("");
            
            // Get the password the user entered
            String password = passwordEdit.getText().toString().trim();
            
            // Stop checking if the password is empty
            if (password.length() == 0) 
            {
                // Empty or whitespace-only input is ignored without a dialog. The secret was
                // already cleared just above.
                return;
            }
            
            // When a new key is to be created
            if (confirmEdit.getVisibility() != View.GONE) 
            {
                // Check the password length, it needs at least 4 characters
                if (password.length() < 4) 
                {
                    // Reached only in create mode, because the confirm fields are visible only
                    // when no database exists. A new password needs at least 4 characters after
                    // trimming, e.g. "abcd" passes and "abc" is refused. An existing database gets
                    // no length check.
                    AlertDialogFragment.show(CgLoginPageActivity.this, 
                            "PASSWORD_LEN_DLG_TAG",
                            getString(R.string.password_invalid_title),
                            getString(R.string.password_len_msg),
                            getString(R.string.ok),
                            "", "");

                    // Stop checking the password
                    return;
                }
                // Check the confirmation
                if (!confirmEdit.getText().toString().equals(password)) 
                {
                    // Show a dialog that the confirmation is invalid
                    AlertDialogFragment.show(CgLoginPageActivity.this, 
                            "INCORRECT_PWD_CONFIRMATION_DLG_TAG",
                            getString(R.string.password_invalid_title),
                            getString(R.string.invalid_password_confirmation_warn),
                            getString(R.string.ok),
                            "", "");

                    // Stop checking the password
                    return;
                }
            }
            
            // The password is valid
            confirmEdit.setText("");
            
            // Check whether the database exists
            databaseExisted = databaseExists();

            // If the database does not exist, a new one must be created
            if (!databaseExisted) 
            {
                // Set only when open succeeds. The confirm fields are hidden only if
                // databaseExists also reports true after the close.
                boolean created = false;

                Toast.makeText(CgLoginPageActivity.this,
                               R.string.creating_database_info,
                               Toast.LENGTH_LONG).show();
                // Try to create a new database
                if (openDatabase()) 
                {
                    // and close it
                    closeDatabase();

                    if (databaseExists()) 
                    {
                        // Database created, hide the confirm password fields
                        setConfirmFieldsVisibility(View.GONE);
                    }
                    created = true;
                }

                // If no new database could be created, tell the user and stop
                if (!created) 
                {
                    Toast.makeText(CgLoginPageActivity.this,
                                   "Failed to create database",
                                   Toast.LENGTH_LONG).show();
                    // Clear the password input
                    passwordEdit.setText("");
                    // Stop
                    return;
                }
            }

            // Open the database; if that fails, tell the user and stop
            if (!openDatabase()) 
            {
                // The new database was closed right after creation, so this reopens it for both
                // branches. The keystore and info-record steps below need it open.
                Toast.makeText(CgLoginPageActivity.this,
                               "Failed to open database",
                               Toast.LENGTH_LONG).show();
                // Clear the password input
                passwordEdit.setText("");
                // Stop
                return;
            }

            // Set the password the user entered
            CgApplication.getInstance().setSecret(password);
            // Create a KeyStoreHelper to work on the keystore
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
            // Clear the stored keys
            CgApplication.getInstance().clearSecrets();
            // Get the seed value
            String secretKey = CgApplication.getInstance().seed;

            // If the database exists
            if (databaseExisted) 
            {
                // Check whether the keystore file exists
                boolean keyStoreExists = keyStoreHelper.keyStoreExists();
                // If not, try to create a new keystore
                if (!keyStoreExists) 
                {
                    // Create a new keystore file
                    boolean recreated = keyStoreHelper.createKeyStore(secretKey, password, true);
                    // If the keystore file could not be created
                    if (!recreated) 
                    {
                        // Only in this branch is createKeyStore called with true. A missing
                        // keystore next to an existing database is created again instead of ending
                        // the login at once.
                        Toast.makeText(CgLoginPageActivity.this,
                                       "Failed to create keystore (DB exists)",
                                       Toast.LENGTH_LONG).show();
                    } 
                    else 
                    {
                        // Check again whether the keystore exists
                        keyStoreExists = keyStoreHelper.keyStoreExists();
                    }
                }
                // Without a keystore the login fails
                if (!keyStoreExists) 
                {
                    Toast.makeText(CgLoginPageActivity.this,
                                   "Keystore does not exist, (DB exists)",
                                   Toast.LENGTH_LONG).show();
                }
                else 
                {
                    // Read the keystore
                    success = keyStoreHelper.readKeyStore(secretKey,
                                                            password,
                                                            true,
                                                            false,
                                                            true);
                    // The second readKeyStore call runs only after the first succeeds, and its
                    // result is ignored. success comes from the first read alone.
                    if (!success) 
                    {
                        Toast.makeText(CgLoginPageActivity.this,
                                       "Failed to read keystore (DB exists)",
                                       Toast.LENGTH_LONG).show();
                    }
                    else 
                    {
                        // Call readKeyStore again to read the keystore
                        keyStoreHelper.readKeyStore(secretKey,
                                                            password,
                                                            false,
                                                            true,
                                                            false);
                    }
                }
            }
            else 
            {
                // Create a new keystore file
                boolean created = keyStoreHelper.createKeyStore(secretKey, password, false);
                // Stays false when creation fails, so the next check also reports a missing
                // keystore.
                boolean keyStoreExists = false;
                if (!created) 
                {
                    Toast.makeText(CgLoginPageActivity.this,
                                   "Failed to create keystore, (DB created)",
                                   Toast.LENGTH_LONG).show();
                }
                else 
                {
                    // Check whether the keystore file exists
                    keyStoreExists = keyStoreHelper.keyStoreExists();
                }
                if (!keyStoreExists) 
                {
                    Toast.makeText(CgLoginPageActivity.this,
                                   "Keystore does not exist, (DB created)",
                                   Toast.LENGTH_LONG).show();
                } 
                else 
                {
                    // Read with the key just created
                    success = keyStoreHelper.readKeyStore(secretKey,
                                                        password,
                                                        true,
                                                        true,
                                                        true);
                    if (!success) 
                    {
                        Toast.makeText(CgLoginPageActivity.this,
                                       "Failed to read keystore (DB created)",
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }

            if (success) 
            {
                // Reset so that only the writeInfoEntry result at the end decides the login. Every
                // break out of verify leaves it false and falls through to the cleanup below.
                success = false;
                // Break out on a failed check, into the cleanup below
                verify:
                {
                    SerializedRecord secretRecord;
                    // Only an existing database has an info record to check. A new database starts
                    // from a record built from null.
                    if (databaseExisted) 
                    {
                        // Read the info record to check the failed attempts
                        CodeSlot codeSlot = CgApplication.getInstance().database.getInfoEntry(
                                CryptoUtil.KeyType.SECONDARY_KEY);
                        
                        // If the read failed, tell the user
                        if (codeSlot == null) 
                        {
                            // A missing info record fails the login without touching the attempt
                            // count.
                            Toast.makeText(CgLoginPageActivity.this,
                                           "Failed to read info record",
                                           Toast.LENGTH_LONG).show();
                            break verify;
                        }
                        // An empty note value means no attempts record can be read. This also ends
                        // the login.
                        boolean isEmpty = codeSlot.noteValue.value.length() <= 0;
                        if (isEmpty) 
                        {
                            // Tell the user
                            Toast.makeText(CgLoginPageActivity.this,
                                          "Failed to read version2",
                                          Toast.LENGTH_LONG).show();
                            break verify;
                        }
                        // Deserialize the attempts record to check the failed attempts
                        SerializedRecord failedAttemptsRecord = new SerializedRecord(codeSlot.noteValue.value);
                        
                        // The attempt counter must lie in 1..5. Any other value, or a record whose
                        // isValid is false, ends the login with the invalid password dialog.
                        boolean valid = failedAttemptsRecord.isValid() && failedAttemptsRecord.counter > 0L
                                && failedAttemptsRecord.counter <= 5L;
                        // Invalid record, tell the user
                        if (!valid) 
                        {
                            showInvalidPasswordDialog();
                            break verify;
                        }
                        
                        // If the key record is empty, record the failed attempt and report an invalid password
                        isEmpty = codeSlot.codeValue.value.length() == 0;
                        // An empty code value is handled as a wrong password. The attempts record
                        // is written back, encrypted with PRIMARY_KEY, into column version2, and
                        // the invalid password dialog is shown.
                        if (isEmpty) 
                        {

                            SecretValue version2SecretValue = new SecretValue();
                            // Put the attempts record into a SecretValue
                            version2SecretValue.value = failedAttemptsRecord.serialize();

                            // Save the encrypted version2 record
                            ContentValues newRow = new ContentValues();
                            newRow.put("version2",
                                         version2SecretValue.encryptToHex(CryptoUtil.KeyType.PRIMARY_KEY));

                            // Update the database with the new row
                            CodeGuardDatabase database = CgApplication.getInstance().database;
                            boolean written = database.updateInfoEntry(newRow);
                            // When this write fails, the login ends with a toast only, and no
                            // remaining count is computed.
                            if (!written) 
                            {
                                // Tell the user
                                Toast.makeText(CgLoginPageActivity.this,
                                               "Failed to write version2",
                                               Toast.LENGTH_LONG).show();
                                break verify;
                            }
                            // Compute the remaining attempts to tell the user
                            long attemptsRemaining = 0L;
                            // Remaining = (5 - counter) + 1, e.g. counter 1 gives 5 and counter 5
                            // gives 1. Within the guarded range the result is 1..5.
                            if (failedAttemptsRecord.counter > 0L
                                && failedAttemptsRecord.counter <= 5L) 
                            {
                                // Compute the remaining attempts
                                attemptsRemaining = (5L - failedAttemptsRecord.counter) + 1L;
                            }
                            // Store the remaining attempts
                            remainingAttempts = (int) attemptsRemaining;
                            // With no attempts left, delete the database
                            if (remainingAttempts <= 0) 
                            {
                                // Delete the database
                                eraseDatabase();
                                // Tell the user
                                AlertDialogFragment.show(CgLoginPageActivity.this, 
                                        "TOO_MANY_LOGIN_ATTEMPTS_DLG_TAG",
                                        getString(R.string.password_invalid_title),
                                        getString(R.string.too_many_login_attempts_warn),
                                        getString(R.string.ok),
                                        "", "");
                                break verify;
                            }
                            // Invalid key
                            showInvalidPasswordDialog();
                            break verify;
                        }
                        // Deserialize the encrypted key and check it
                        secretRecord = new SerializedRecord(codeSlot.codeValue.value);
                        // Check it
                        if (!secretRecord.isValid()) 
                        {
                            // Zero makes the following dialog report 0 attempts. The stored
                            // counter is not changed here.
                            remainingAttempts = 0;

                            // Tell the user
                            showInvalidPasswordDialog();
                            break verify;
                        }

                        // Migrate the database to the current version
                        int databaseVersion = CgApplication.getInstance().database.getVersion();
                        // Only a version 1 record on a version 2 database triggers a migration.
                        // Any other mismatch continues unchanged, and the slot written below
                        // carries the current database version.
                        if (databaseVersion != codeSlot.slotType) 
                        {
                            // Migrate the record when the record version is 1 and the database version is 2
                            if (codeSlot.slotType == 1) 
                            {
                                if (databaseVersion == 2) 
                                {
                                    CgApplication.getInstance().database.migrateAccountNotes(
                                            CryptoUtil.KeyType.SECONDARY_KEY);
                                }
                            }
                        }
                    }
                    else
                    {
                        // A new database has no record to load, so it starts from one built from
                        // null.
                        secretRecord = new SerializedRecord(null);
                    }
                    
                    // Build the info record
                    CodeSlot infoSlot = new CodeSlot(CgApplication.getInstance().database.getVersion());
                    // Store the key record
                    infoSlot.codeValue.value = secretRecord.serialize();
                    // Write a new attempts record
                    SerializedRecord newAttemptsRecord = new SerializedRecord(null);
                    // On every successful verification, the attempts record is replaced by one
                    // built from null, whatever the earlier counter was.
                    infoSlot.noteValue.value = newAttemptsRecord.serialize();

                    // The login succeeds only if this write succeeds. Otherwise the cleanup below
                    // runs, and a database created in this attempt is erased.
                    success = CgApplication.getInstance().database.saveInfoEntry(infoSlot);
                    if (!success) 
                    {
                        Toast.makeText(CgLoginPageActivity.this,
                                               "Failed to write info record",
                                               Toast.LENGTH_LONG).show();
                    }
                }
            }
            if (success) 
            {
                // Clear the entered password
                passwordEdit.setHint("");
                passwordEdit.setText("");

                // Both flags are cleared before the tab list starts. onResume finishes this
                // activity if dirty is set when control returns.
                CgApplication.getInstance().dirty = false;
                CgApplication.getInstance().locked = false;
                
                // Receive screen off and on events
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                screenReceiver = new ScreenReceiver();
                // Registered only after a successful login. It is paired with the unregister calls
                // in onResume and onDestroy.
                registerReceiver(screenReceiver, filter);

                // Create the backup directory when storage is available
                if (CgApplication.isStorageMounted()) 
                {
                    CgApplication.createBackupDirectory();
                }

                Intent activityIntent = new Intent(CgLoginPageActivity.this, CgTabListActivity.class);
                // Request code 1 is the one matched in onActivityResult.
                startActivityForResult(activityIntent, 1);
            } 
            else 
            {
                // Clear the entered password
                passwordEdit.setText("");

                // If the database was just created, delete it
                if (!databaseExisted) 
                {
                    // A database created during this attempt is erased, so the next attempt is
                    // again in create mode. An existing database is only closed, which keeps its
                    // data.
                    eraseDatabase();
                } else {
                    closeDatabase();
                }

                // Every failed login ends with an empty secret and cleared stored keys.
                CgApplication.getInstance().setSecret("");
                CgApplication.getInstance().clearSecrets();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) 
        {
            case 1:
                // With RESULT_OK the returned intent must carry an action. ACTION_QUIT finishes
                // the login page. ACTION_LOGOFF keeps it, and onResume then empties the fields and
                // closes the database.
                if (resultCode == RESULT_OK) 
                {
                    // Handle the kind of exit
                    String exitType = data.getAction();
                    if (exitType.equals("ACTION_QUIT")) 
                    {
                        finish();
                    } 
                    else if (exitType.equals("ACTION_LOGOFF")) 
                    {
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The window is marked secure before the layout is set. checkPermissions either shows the
        // form or requests one missing permission, and onRequestPermissionsResult continues from
        // there.
        super.onCreate(savedInstanceState);
        
        // Protect the window contents
        CgApplication.setSecureWindow(getWindow());
        // Set the login page layout
        setContentView(R.layout.login_page);
        // Login form
        loginForm = (ViewGroup) findViewById(R.id.login_form);
        // Password input
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        // Confirm password label
        confirmLabel = (TextView) findViewById(R.id.confirm_password_label);
        // Confirm password input
        confirmEdit = (EditText) findViewById(R.id.confirm_password_edit);
        // Login button
        Button loginButton = (Button) findViewById(R.id.login_btn);
        // Listen to the login button
        loginButton.setOnClickListener(loginClickListener);
        // Check permissions and set up the form
        setLoginFormVisible(checkPermissions());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);

        // Inflate the toolbar menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_page_menu, menu);
        return true;
    }
    
    @Override
    public void onDestroy() 
    {
        // Closes the application-wide database and drops the screen receiver if a login registered
        // one.
        super.onDestroy();
    
        // Close the database
        closeDatabase();
        // Unregister the receiver
        if (screenReceiver != null) 
        {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // About, info, delete database, reset settings
        switch (item.getItemId()) 
        {
            case R.id.item_about: 
            {
                Intent intent = new Intent(this, CgAboutActivity.class);
                startActivity(intent);
                return true;
            }
            
            case R.id.item_info: 
            {
                Intent intent = new Intent(this, CgInformationActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.item_delete_database: 
            {
                // Deletion is offered only when a database exists. The erase itself runs in
                // onResult after the positive button.
                if (databaseExists()) 
                {
                    // Show the delete confirmation dialog
                    AlertDialogFragment.show(this, 
                            "CONFIRM_DELETE_DB_DLG_TAG",
                            getString(R.string.delete_database_title),
                            getString(R.string.confirm_delete_db_query),
                            getString(R.string.yes),
                            getString(R.string.cancel),
                            "");
                }
                return true;
            }
            
            case R.id.item_reset_preferences: 
            {
                // Show the reset settings confirmation dialog
                AlertDialogFragment.show(this, 
                        "CONFIRM_RESET_SETTINGS_DLG_TAG",
                        getString(R.string.reset_settings_title),
                        getString(R.string.confirm_reset_settings_query),
                        getString(R.string.yes),
                        getString(R.string.cancel),
                        "");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Handles dialog button clicks
     */
    @Override
    public final void onResult(String strType, int which, CharSequence input) 
    {

        // These tags must match the strings passed to AlertDialogFragment.show in this class. An
        // unmatched tag is ignored.
        if (strType.equals("PASSWORD_LEN_DLG_TAG")) 
        {
            confirmEdit.setText("");

            // Password length invalid,
            // ready for new input
            passwordEdit.requestFocus();

        } 
        else if (strType.equals("INVALID_PASSWORD_DLG_TAG")) 
        {
            passwordEdit.setText("");
            confirmEdit.setText("");

            // Password does not match the stored one,
            // ready for new input
            passwordEdit.requestFocus();

        } 
        else if (strType.equals("TOO_MANY_LOGIN_ATTEMPTS_DLG_TAG")) 
        {
            passwordEdit.setText("");
            confirmEdit.setText("");

            // Too many login attempts,
            // ready for new input
            passwordEdit.requestFocus();

        } 
        else if (strType.equals("INCORRECT_PWD_CONFIRMATION_DLG_TAG")) 
        {
            // While the confirm fields are shown, handle a wrong confirmation
            if (confirmEdit.getVisibility() != View.GONE) 
            {
                // Acts only while the confirm fields are shown. Once a database exists they are
                // gone, and nothing is reset.
                confirmEdit.setText("");
                confirmEdit.requestFocus();
            }

        } 
        else if (strType.equals("CONFIRM_DELETE_DB_DLG_TAG")) 
        {
            if (AlertDialogFragment.isPositiveButton(which)) 
            {
                // The user chose to delete the database,
                // clear the password and the confirmation
                passwordEdit.setText("");
                // Inputs are cleared first. eraseDatabase then shows the confirm fields again,
                // which puts the form back into create mode.
                confirmEdit.setText("");

                // Delete the database
                eraseDatabase();
            }

        } 
        else if (strType.equals("CONFIRM_RESET_SETTINGS_DLG_TAG")) 
        {
            if (AlertDialogFragment.isPositiveButton(which)) 
            {
                // Reset the preferences
                CgAppPreferencesActivity.resetAllPreferences(this);
                Toast.makeText(this, R.string.reset_preferences_info, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() 
    {
        super.onPause();
    }

    /**
     * Permission request result callback
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        // Request codes 1 to 6 match the ones checkPermissions uses. A denial, or the empty result
        // of a cancelled request, finishes the activity without asking again. After a grant,
        // checkPermissions asks for the next missing permission, and the form appears only when
        // none is left.
        switch (requestCode) 
        {
            // Wi-Fi state access permission
            case 1: 
            {
                // If the request was cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // Permission denied, exit
                    exitOnPermissionDenied();
                    // Stop
                    return;
                }
                break;
            }
            // Change Wi-Fi state permission
            case 2: 
            {
                // If the request was cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // Permission denied, exit
                    exitOnPermissionDenied();
                    // Stop
                    return;
                }
                break;
            }
            // Wake lock permission
            case 3: 
            {
                // If the request was cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // Permission denied, exit
                    exitOnPermissionDenied();
                    // Stop
                    return;
                }
                break;
            }
            // Internet access permission
            case 4: 
            {
                // If the request was cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // Permission denied, exit
                    exitOnPermissionDenied();
                    // Stop
                    return;
                }
                break;
            }
            // Write external storage permission
            case 5: 
            {
                // If the request was cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // Permission denied, exit
                    exitOnPermissionDenied();
                    // Stop
                    return;
                }
                break;
            }
            // Read external storage permission
            case 6: 
            {
                // If the request was cancelled, the result array is empty
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // Permission denied, exit
                    exitOnPermissionDenied();
                    // Stop
                    return;
                }
                break;
            }
            default:
                break;
        }

        // Check for more permissions
        boolean completed = checkPermissions();
        if (completed) 
        {
            // Show the login form
            setLoginFormVisible(true);
        }
        
    }

    @Override
    public void onRestart() 
    {
        super.onRestart();
    }

    @Override
    public void onResume() 
    {
        // This also runs on return from the tab list. Closing the database here forces the
        // password to be entered again.
        super.onResume();
        // Close the database on resume
        closeDatabase();

        // Clear all entered passwords
        passwordEdit.setText("");
        passwordEdit.setHint(R.string.password_hint);
        confirmEdit.setText("");

        // Unregister the screen receiver
        if (screenReceiver != null) 
        {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        // If an exit was flagged, finish the activity
        if (CgApplication.getInstance().dirty) 
        {
            // A set dirty flag finishes this activity. The flag is cleared first, so it acts only
            // once.
            CgApplication.getInstance().dirty = false;
            finish();

        } 
        else 
        {
            CgApplication.getInstance().locked = false;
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

    /**
     * Sets the visibility of the login form
     */
    private void setLoginFormVisible(boolean visible) 
    {
        // Confirm fields are visible only when no database file exists. That visibility is what
        // puts the click handler into create mode.
        if (visible) 
        {
            loginForm.setVisibility(View.VISIBLE);
            // Set the visibility of the confirm password fields
            setConfirmFieldsVisibility(databaseExists() ? View.GONE : View.VISIBLE);

            // Focus the password input
            passwordEdit.requestFocus();
        } 
        else 
        {
            loginForm.setVisibility(View.GONE);
        }
    }

    /**
     * Checks permissions
     */
    private boolean checkPermissions() 
    {
        // Wi-Fi state access permission
        int wifiStatus = ContextCompat.checkSelfPermission(this,
               android.Manifest.permission.ACCESS_WIFI_STATE);
        // Permissions are checked in a fixed order, and only the first missing one is requested
        // before returning false. The request codes 1..6 must stay in step with
        // onRequestPermissionsResult. The method returns true only when all six are granted.
        if (wifiStatus != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_WIFI_STATE}, 1);
            return false;
        }

        // Change Wi-Fi state permission
        int changeWifiStatus = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CHANGE_WIFI_STATE);
        if (changeWifiStatus != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CHANGE_WIFI_STATE}, 2);
            return false;
        }

        // Wake lock permission
        int wakeLockPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WAKE_LOCK);
        if (wakeLockPermission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WAKE_LOCK}, 3);
            return false;
        }

        // Internet access permission
        int internetPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.INTERNET);
        if (internetPermission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.INTERNET}, 4);
            return false;
        }

        // Write file permission
        int writeExternalStorage = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
            return false;
        }

        // Read file permission
        int readExternalStorage = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
            return false;
        }

        return true;
    }

    /**
     * Tells the user and exits when a permission is missing
     */
    private void exitOnPermissionDenied() 
    {
        // Permission denied, tell the user and finish the activity
        Toast.makeText(this, R.string.permission_required, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Deletes the database
     */
    private boolean eraseDatabase() 
    {
        // The database is closed twice, once through closeDatabase and once directly, before its
        // file is deleted. The keystore is deleted last. The method returns true whatever each
        // step reports.
        Toast.makeText(this, R.string.deleting_database_info, Toast.LENGTH_LONG).show();
        
        // Close the database
        closeDatabase();

        // Create a keystore helper
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        CodeGuardDatabase database = CgApplication.getInstance().database;
        database.close();
        // Delete the database file
        database.context.deleteDatabase(database.databaseName);
        
        // With the confirm fields shown, the next login sets a new password and creates a new
        // database.
        setConfirmFieldsVisibility(View.VISIBLE);
        
        // Delete the database keystore
        keyStoreHelper.deleteKeyStore();
        
        return true;
    }

    /**
     * Closes the database
     */
    private static void closeDatabase() 
    {
        // Acts on the database held by the application object, so any screen's open handle to it
        // is closed.
        CgApplication.getInstance().database.close();
    }

    /**
     * Checks whether the database exists
     */
    private static boolean databaseExists() 
    {
        return CgApplication.getInstance().database.databaseExists();
    }

    /**
     * Opens the database
     */
    private static boolean openDatabase() 
    {
        // This calls open, so every call tries to open the database. The click
        // handler relies on it to create a database that does not exist yet.
        CodeGuardDatabase database = CgApplication.getInstance().database;
        
        // Try to open the database
        return database.open();
    }
}
