/*
 * Shows one account entry in one of three modes, chosen by the action of the launching intent.
 * Create and edit use an editable layout with OK and Cancel; view uses a read-only layout whose
 * fields are copied to the clipboard on a long press. onCreate sets the mode, finds the widgets
 * for that layout and, for edit and view, loads the entry whose key arrives in the PRIMARY_KEY
 * extra. The OK listener checks the name, asks the database about duplicates and then inserts or
 * updates. Each exit goes through finishWithResult, which returns entryId to the caller, and
 * onResume closes the screen whenever the application is locked.
 */
package com.zenvaria.codeguard.pro;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
*******************************************************************************
*
* CgAccountDetailsActivity
* Class used to view or edit the details of CodeGuard account entries. The view
* depends on the mode in which the activity was launched: create, edit or
* view.
*
********************************************************************************
*/
public class CgAccountDetailsActivity
      extends ClipboardActivity
      implements TextCallback {

   /**
    * Intent actions that select the mode in onCreate; any other action finishes the activity at
    * once with RESULT_CANCELED.
    */
   static final String CREATE_NEW_ACCOUNT_ENTRY_ACTION =
         "com.zenvaria.codeguard.pro.create_new_account_entry";

   static final String VIEW_ACCOUNT_ENTRY_ACTION =
         "com.zenvaria.codeguard.pro.view_account_entry";

   static final String EDIT_ACCOUNT_ENTRY_ACTION =
         "com.zenvaria.codeguard.pro.edit_account_entry";

   /**
    * Internal mode values; they differ from the request codes the list activity uses for the same
    * operations, so only the action strings link the two classes.
    */
   private static final int CREATE_NEW_ENTRY = 1;
   private static final int EDIT_ENTRY = 2;
   private static final int VIEW_ENTRY = 3;

   /**
    * Tags passed to AlertDialogFragment.show and handed back to onResult to tell the dialogs
    * apart.
    */
   private static final String INFO_INVALID_NAME_DLG_TAG =
         "INFO_INVALID_NAME_DLG_TAG";
   private static final String INFO_DUPLICATE_NAME_DLG_TAG =
         "INFO_DUPLICATE_NAME_DLG_TAG";

   /**
    * Zero until onCreate recognises the action; the listeners, onStart and onResume all branch on
    * it.
    */
   private int mode = 0;
   /**
    * Trimmed title of the loaded entry; it lets an edit keep its own name even though the database
    * already counts that name once.
    */
   private String originalName = "";
   /**
    * -1 means no entry: in create mode it stays -1 until an insert returns a key, and the OK
    * handler treats -1 from the insert as failure.
    */
   private long entryId = -1;

   /**
    * Editable fields, found only in create and edit mode; they stay null in view mode.
    */
   EditText nameEdit;
   EditText userIdEdit;
   EditText passwordEdit;
   EditText serverEdit;
   EditText noteEdit;
   
   /**
    * Read-only fields, found only in view mode; they stay null in the other modes.
    */
   TextView nameText;
   TextView userIdText;
   TextView passwordText;
   TextView serverText;
   TextView noteText;


   /**
    * Always sends entryId back under PRIMARY_KEY, so the caller receives the new key after a
    * create, the same key after an edit and -1 when a create stored nothing.
    */
   private void finishWithResult(final int result) {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("PRIMARY_KEY", entryId);
      setResult(result, returnIntent);
      finish();
   }

   /**
    * Reads the entry for entryId from the application-wide database with the secondary key; the
    * result may be null, and each caller checks for that.
    */
   private AccountEntry loadEntry() {
      CodeGuardDatabase database =
            CgApplication.getInstance().database;
      return database.getAccountEntry(CryptoUtil.KeyType.SECONDARY_KEY, entryId);
   }

   /*-----------------------------------------------------------------------\
    | Methods required implementing TextCallback interface
   \*-----------------------------------------------------------------------*/
   /**
    * The information dialogs of this activity need no further handling.
    */
   @Override
   public final void onResult(final String tag,
                        final int which,
                        final CharSequence input) {
      if (tag.equals(INFO_DUPLICATE_NAME_DLG_TAG)) {
      } else if (tag.equals(INFO_INVALID_NAME_DLG_TAG)) {
      }
   }


   /**
    * Validates and saves the form. Every field is trimmed first, so a name made only of spaces
    * counts as empty. The number of stored entries with the same name decides between saving and
    * the duplicate warning.
    */
   private View.OnClickListener okClickListener =
                                          new View.OnClickListener() {
      @Override
      public final void onClick(final View v) {
         String name = nameEdit.getText().toString().trim();

         // An empty name keeps the screen open, shows a warning and puts the focus back on the
         // name field.
         if (name.length() == 0) {
            AlertDialogFragment.show(
                  CgAccountDetailsActivity.this,
                  INFO_INVALID_NAME_DLG_TAG,
                  getString(R.string.info_title),
                  getString(R.string.info_invalid_name_warn),
                  "",
                  "",
                  getString(R.string.ok));
            nameEdit.requestFocus();
            return;
         }

         String userId = userIdEdit.getText().toString().trim();
         String password = passwordEdit.getText().toString().trim();
         String server = serverEdit.getText().toString().trim();
         String note = noteEdit.getText().toString().trim();

         CodeGuardDatabase database =
               CgApplication.getInstance().database;

         // Number of stored entries that already carry this name; a create needs zero, and an edit
         // also accepts the entry's own name.
         long count = 
               database.countItemEntries(CryptoUtil.KeyType.SECONDARY_KEY, name);

         // Create inserts a fresh entry. The server text goes into the notes field and the note
         // text into securityQuestion, the same mapping onCreate uses when it fills the widgets.
         if (mode == CREATE_NEW_ENTRY) {
            if (count == 0) {
               AccountEntry entry = new AccountEntry();
               entry.title.value = name;
               entry.login.value = userId;
               entry.password.value = password;
               entry.notes.value = server;
               entry.securityQuestion.value = note;

               // insertAccountEntry returns the new key or -1; the key is kept in entryId so that
               // finishWithResult reports it.
               entryId = database.insertAccountEntry(entry);
               if (entryId != -1) {
                  finishWithResult(RESULT_OK);
               } else {
                  finishWithResult(RESULT_CANCELED);
               }
            } else {
               AlertDialogFragment.show(
                     CgAccountDetailsActivity.this,
                     INFO_DUPLICATE_NAME_DLG_TAG,
                     getString(R.string.info_title),
                     getString(R.string.info_duplicate_name_entry_warn), 
                     "",
                     "",
                     getString(R.string.ok));

               nameEdit.requestFocus();
            }
         } else {
            // Example: an entry loaded as "Bank" and saved again as "Bank" gives count 1 but
            // matches originalName, so it is saved. Renaming it to a name that another entry holds
            // also gives count 1 but does not match, so the duplicate warning appears.
            if (count == 0 || name.equals(originalName)) {
               // The entry is read again instead of reusing the one loaded in onCreate, so the
               // update starts from what is stored; if the entry no longer exists, the screen just
               // stays open.
               AccountEntry entry = loadEntry();

               if (entry == null) {
                  return;
               }

               entry.title.value = name;
               entry.login.value = userId;
               entry.password.value = password;
               entry.notes.value = server;
               entry.securityQuestion.value = note;

               // The result code follows the success of the update, and the list activity
               // refreshes its row only on RESULT_OK.
               if (database.updateAccountEntry(entry)) {
                  finishWithResult(RESULT_OK);
               } else {
                  finishWithResult(RESULT_CANCELED);
               }
            } else {
               AlertDialogFragment.show(
                     CgAccountDetailsActivity.this,
                     INFO_DUPLICATE_NAME_DLG_TAG,
                     getString(R.string.info_title),
                     getString(R.string.info_duplicate_name_entry_warn),
                     "",
                     "",
                     getString(R.string.ok));

               nameEdit.requestFocus();
            }
         }
      }
   };

   /**
    * Leaves without saving; entryId still goes back, but the list activity acts only on RESULT_OK.
    */
   private View.OnClickListener cancelClickListener =
                                          new View.OnClickListener() {
      @Override
      public final void onClick(final View v) {
         finishWithResult(RESULT_CANCELED);
      }
   };
   
   /**
    * Opens the server address in another app. It reads the read-only field in view mode and the
    * editable field otherwise, because only that field exists in the current layout.
    */
   private View.OnClickListener openClickListener =
                                          new View.OnClickListener() {
      @Override
      public final void onClick(final View v) {
         try {
            String url;

            if ((mode != EDIT_ENTRY) && (mode != CREATE_NEW_ENTRY)) {
                url = serverText.getText().toString().trim();
            } else {
               url = serverEdit.getText().toString().trim();
            }

            Uri uri = Uri.parse(url);

            if (uri.getScheme() == null) {
               url = "http://" + url;
               uri = Uri.parse(url);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
         } catch (Exception e) {
            // Addresses that cannot be opened are ignored.
         }
      }
   };
   /**
    * Long click listener for the name text view.
    *
    */
   private View.OnLongClickListener nameLongClickListener =
                                       new View.OnLongClickListener() {
      // Returning true marks the long press as consumed; the four listeners below work the same
      // way for their own fields.
      @Override
      public final boolean onLongClick(final View view) {
         copyToClipboard((TextView) view);
         return true;
      }
   };

   /**
    * Long click listener for the user id text view.
    *
    */
   private View.OnLongClickListener userIdLongClickListener =
                                       new View.OnLongClickListener() {
      @Override
      public final boolean onLongClick(final View view) {
         copyToClipboard((TextView) view);
         return true;
      }
   };

   /**
    * Long click listener for the password text view.
    *
    */
   private View.OnLongClickListener passwordLongClickListener =
                                       new View.OnLongClickListener() {
      @Override
      public final boolean onLongClick(final View view) {
         copyToClipboard((TextView) view);
         return true;
      }
   };

   /**
    * Long click listener for the server text view.
    *
    */
   private View.OnLongClickListener serverLongClickListener =
                                       new View.OnLongClickListener() {
      @Override
      public final boolean onLongClick(final View view) {
         copyToClipboard((TextView) view);
         return true;
      }
   };

   /**
    * Long click listener for the note text view.
    *
    */
   private View.OnLongClickListener noteLongClickListener =
                                       new View.OnLongClickListener() {
      @Override
      public final boolean onLongClick(final View view) {
         copyToClipboard((TextView) view);
         return true;
      }
   };

   /*-----------------------------------------------------------------------\
    | Methods required overriding - Activity Events and others
   \*-----------------------------------------------------------------------*/
   @Override
   public void onConfigurationChanged(final Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Intent intent = getIntent();

      // The action selects both the mode and the layout: create and edit share the editable
      // layout, and view has its own.
      if (intent.getAction().equals(CREATE_NEW_ACCOUNT_ENTRY_ACTION)) {
         mode = CREATE_NEW_ENTRY;
         setContentView(R.layout.account_details_edit);
      } else if (intent.getAction().equals(EDIT_ACCOUNT_ENTRY_ACTION)) {
         mode = EDIT_ENTRY;
         setContentView(R.layout.account_details_edit);
      } else if (intent.getAction().equals(VIEW_ACCOUNT_ENTRY_ACTION)) {
         mode = VIEW_ENTRY;
         setContentView(R.layout.account_details_view);
      } else {
         // An unknown action ends the activity before any widget lookup, since no layout was set.
         finishWithResult(RESULT_CANCELED);
         return;
      }

      if ((mode == EDIT_ENTRY) || (mode == CREATE_NEW_ENTRY)) {
         nameEdit = (EditText) findViewById(R.id.item_name_edit);
         userIdEdit = (EditText) findViewById(R.id.user_id_edit);
         passwordEdit = (EditText) findViewById(R.id.password_edit);
         serverEdit = (EditText) findViewById(R.id.server_edit);
         noteEdit = (EditText) findViewById(R.id.note_edit);

         Button button = (Button) findViewById(R.id.cancel_btn);
         button.setOnClickListener(cancelClickListener);

         button = (Button) findViewById(R.id.ok_btn);
         button.setOnClickListener(okClickListener);
      } else {
         nameText = (TextView) findViewById(R.id.item_name_text);
         userIdText = (TextView) findViewById(R.id.user_id_text);
         passwordText = (TextView) findViewById(R.id.password_text);
         serverText = (TextView) findViewById(R.id.server_text);
         noteText = (TextView) findViewById(R.id.note_text);
         
         nameText.setOnLongClickListener(nameLongClickListener);
         userIdText.setOnLongClickListener(userIdLongClickListener);
         passwordText.setOnLongClickListener(passwordLongClickListener);
         serverText.setOnLongClickListener(serverLongClickListener);
         noteText.setOnLongClickListener(noteLongClickListener);
      }

      // The open button is looked up outside the branch, so both layouts must contain open_btn.
      Button button = (Button) findViewById(R.id.open_btn);
      button.setOnClickListener(openClickListener);
      
      // Only edit and view load an entry; create keeps entryId at -1 and starts with empty fields.
      if ((mode == EDIT_ENTRY) || (mode == VIEW_ENTRY)) {
         entryId = intent.getLongExtra("PRIMARY_KEY", -1);

         if (entryId != -1) {
            AccountEntry entry = loadEntry();

            if (entry != null) {
               // Stored before the widgets are filled so that the OK handler can recognise an
               // unchanged name.
               originalName = entry.title.value.trim();

               if (mode == EDIT_ENTRY) {
                  nameEdit.setText(entry.title.value.trim());
                  userIdEdit.setText(entry.login.value);
                  passwordEdit.setText(entry.password.value);
                  serverEdit.setText(entry.notes.value);
                  noteEdit.setText(entry.securityQuestion.value);
               } else {
                  nameText.setText(entry.title.value.trim());                  
                  userIdText.setText(entry.login.value);
                  passwordText.setText(entry.password.value);
                  serverText.setText(entry.notes.value);
                  noteText.setText(entry.securityQuestion.value);
               }
            } else {
               // The key no longer matches a stored entry, so the screen closes with
               // RESULT_CANCELED.
               finishWithResult(RESULT_CANCELED);
            }
         } else {
            // No key was passed, which is also treated as a cancel.
            finishWithResult(RESULT_CANCELED);
         }
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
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

      // Checked on every resume, so coming back to this screen after the application locks closes
      // it without showing any data.
      if (CgApplication.getInstance().locked) {
         finish();
         return;
      }

      // Only view mode copies on a long press, so only view mode shows the hint.
      if (mode == VIEW_ENTRY) {
         Toast.makeText(
               this,
               R.string.clipboard_howto_copy_info,
               Toast.LENGTH_SHORT).show();
      }
   }

   @Override
   public void onStart() {
      super.onStart();

      // Create starts at the name field, and edit starts at the user id field.
      if (mode == CREATE_NEW_ENTRY) {
         nameEdit.requestFocus();
      } else if (mode == EDIT_ENTRY) {
         userIdEdit.requestFocus();
      }
   }

   @Override
   public void onStop() {
      super.onStop();
   }
}

/*
*******************************************************************************
*                          End of CgAccountDetailsActivity.java
*******************************************************************************
*/
