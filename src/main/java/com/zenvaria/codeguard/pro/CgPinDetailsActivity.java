package com.zenvaria.codeguard.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * PIN code screen
 */
public class CgPinDetailsActivity extends ClipboardActivity implements TextCallback {

    /**
     * The mode is chosen once in onCreate from the intent action. MODE_INIT remains only for an
     * unknown action, and in that case the activity finishes at once.
     */
    private static final int MODE_INIT = 0;             // initial mode
    private static final int MODE_CREATE_NEW = 1;       // create PIN mode
    private static final int MODE_EDIT = 2;             // edit PIN mode
    private static final int MODE_VIEW = 3;             // view PIN mode

    private int mode = MODE_INIT;                       // current mode
    private String originalName = "";                   // original item name
    /**
     * -1 means no entry. The value is returned as PRIMARY_KEY in every result, cancels included.
     */
    private long primaryKey = -1L;                      // primary key of the open entry
    
    /**
     * Edit fields are bound only in create and edit mode, and the text views only in view mode.
     * The other set stays null.
     */
    EditText itemNameEdit;                              // item name edit field
    EditText codeEdit;                                  // code edit field
    EditText noteEdit;                                  // note edit field
    TextView itemNameText;                              // item name text
    TextView codeText;                                  // code text
    TextView noteText;                                  // note text

    /**
     * Listens for OK button clicks
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) 
        {
            long count;

            // Check that an item name was entered
            String itemValue = itemNameEdit.getText().toString().trim();
            if (itemValue.length() == 0) 
            {
                AlertDialogFragment.show(CgPinDetailsActivity.this,
                        "INFO_INVALID_NAME_DLG_TAG",
                        getString(R.string.info_title),
                        getString(R.string.info_invalid_name_warn),
                        "", "",
                        getString(R.string.ok));

                // Lead the user to enter a valid name
                itemNameEdit.requestFocus();
                return;
            }

            // Code and note are trimmed like the name before they are saved.
            String codeValue = codeEdit.getText().toString().trim();
            String note = noteEdit.getText().toString().trim();

            // Check whether another entry has the same name,
            // and if so, stop creating the entry
            count = CgApplication.getInstance().database.countItemEntries(
                    CryptoUtil.KeyType.SECONDARY_KEY, itemValue);
            // In create mode, any entry with the same name blocks creation. In edit mode a match
            // is allowed only when the name equals originalName, so an entry can keep its own
            // name. For example, renaming "A" to an existing "B" is refused.
            if (mode == MODE_CREATE_NEW) 
            {
                if (count != 0L) 
                {
                    AlertDialogFragment.show(CgPinDetailsActivity.this,
                            "INFO_DUPLICATE_NAME_DLG_TAG",
                            getString(R.string.info_title),
                            getString(R.string.info_duplicate_name_entry_warn),
                            "", "",
                            getString(R.string.ok));

                    // Lead the user to enter a valid name
                    itemNameEdit.requestFocus();
                    return;
                }

                // Create a new PinEntry
                PinEntry newEntry = new PinEntry();
                newEntry.title.value = itemValue;
                newEntry.code.value = codeValue;
                newEntry.note.value = note;

                // Insert the record and get its primary key
                primaryKey = CgApplication.getInstance().database.insertPinEntry(newEntry);
                // -1 is handled as a failed insert. The cancel result then also carries -1 as
                // PRIMARY_KEY.
                if (primaryKey != -1L) 
                {
                    finishWithResult(Activity.RESULT_OK);

                } 
                else 
                {
                    finishWithResult(Activity.RESULT_CANCELED);
                }

            } 
            else 
            {
                if (count != 0L) 
                {
                    if (!itemValue.equals(originalName)) 
                    {
                        AlertDialogFragment.show(CgPinDetailsActivity.this,
                                "INFO_DUPLICATE_NAME_DLG_TAG",
                                getString(R.string.info_title),
                                getString(R.string.info_duplicate_name_entry_warn),
                                "", "",
                                getString(R.string.ok));

                        // Lead the user to enter a valid name
                        itemNameEdit.requestFocus();
                        return;
                    }
                }

                // Load the earlier created PinEntry from the database
                PinEntry savedEntry = loadPinEntry();
                // If the entry can no longer be loaded, nothing is saved and the activity stays
                // open with no message.
                if (savedEntry == null) 
                {
                    return;
                }

                // Update the values
                savedEntry.title.value = itemValue;
                savedEntry.code.value = codeValue;
                savedEntry.note.value = note;

                // Update the record and return the result
                boolean success = CgApplication.getInstance().database.updatePinEntry(savedEntry);
                if (success) 
                {
                    finishWithResult(Activity.RESULT_OK);
                } 
                else 
                {
                    finishWithResult(Activity.RESULT_CANCELED);
                }
            }
        }
    };

    /**
     * Listens for Cancel button clicks
     */
    private View.OnClickListener cancelClickListener =  new View.OnClickListener() {

        @Override
        public final void onClick(View v) 
        {
            // Finish without any change
            finishWithResult(Activity.RESULT_CANCELED);
        }
    };

    /**
     * Listens for long clicks on the item name
     */
    private View.OnLongClickListener itemNameLongClickListener = new View.OnLongClickListener() {

        @Override
        public final boolean onLongClick(View view) 
        {
            // Copy the title text to the clipboard
            copyToClipboard((TextView) view);
            // Returning true marks the click as consumed
            return true;
        }
    };

    /**
     * Listens for long clicks on the code
     */
    private View.OnLongClickListener codeLongClickListener = new View.OnLongClickListener() {

        @Override
        public final boolean onLongClick(View view) 
        {
            // Copy the code text to the clipboard
            copyToClipboard((TextView) view);
            // Returning true marks the click as consumed
            return true;
        }
    };

    /**
     * Listens for long clicks on the note
     */
    private View.OnLongClickListener noteLongClickListener = new View.OnLongClickListener() {

        @Override
        public final boolean onLongClick(View view) 
        {
            // Copy the note to the clipboard
            copyToClipboard((TextView) view);
            // Returning true marks the click as consumed
            return true;
        }
    };

    /**
     * Finishes and returns the result
     */
    private void finishWithResult(int resultCode) 
    {

        // The caller always receives PRIMARY_KEY, including for cancels and failures.
        Intent intent = new Intent();

        // Store the primary key of the current entry
        intent.putExtra("PRIMARY_KEY", primaryKey);

        setResult(resultCode, intent);
        finish();
    }

    /**
     * Loads the PIN entry
     */
    private PinEntry loadPinEntry() 
    {
        return CgApplication.getInstance().database.getPinEntry(
                CryptoUtil.KeyType.SECONDARY_KEY, primaryKey);
    }

    /**
     * Dialog click listener
     */
    @Override
    public final void onResult(String tag, int which, CharSequence input) 
    {
        // Neither info dialog needs follow-up. Focus was already moved to the name field when it
        // was shown.
        if (tag.equals("INFO_DUPLICATE_NAME_DLG_TAG")) {
            return;

        } else if (tag.equals("INFO_INVALID_NAME_DLG_TAG")){
            return;
        }
        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The intent action must be one of the three below. Any other action cancels and finishes
        // before any view is bound.
        super.onCreate(savedInstanceState);
        
        // The intent tells what to create
        Intent intent = getIntent();
        // Choose the screen to show from the intent
        if (intent.getAction().equals("com.zenvaria.codeguard.pro.create_new_pin_entry")) 
        {
            // Editable view to take input
            mode = MODE_CREATE_NEW;
            setContentView(R.layout.pin_details_edit);
        } 
        else if (intent.getAction().equals("com.zenvaria.codeguard.pro.edit_pin_entry")) 
        {
            // Editable view to take input
            mode = MODE_EDIT;
            setContentView(R.layout.pin_details_edit);
        } 
        else if (intent.getAction().equals("com.zenvaria.codeguard.pro.view_pin_entry")) 
        {
            // Read-only view for output
            mode = MODE_VIEW;
            setContentView(R.layout.pin_details_view);
        } 
        else 
        {
            // Unknown intent: cancel and finish
            finishWithResult(Activity.RESULT_CANCELED);
            // Stop here
            return;
        }

        // Bind the edit fields
        if (mode == MODE_EDIT || mode == MODE_CREATE_NEW) 
        {
            itemNameEdit = (EditText) findViewById(R.id.item_name_edit);
            codeEdit = (EditText) findViewById(R.id.code_edit);
            noteEdit = (EditText) findViewById(R.id.note_edit);

            // Buttons
            Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
            Button okBtn = (Button) findViewById(R.id.ok_btn);

            // Listen to the buttons
            cancelBtn.setOnClickListener(cancelClickListener);
            okBtn.setOnClickListener(okClickListener);

        } 
        else 
        {
            itemNameText = (TextView) findViewById(R.id.item_name_text);
            codeText = (TextView) findViewById(R.id.code_text);
            noteText = (TextView) findViewById(R.id.note_text);

            // Listen for long clicks
            itemNameText.setOnLongClickListener(itemNameLongClickListener);
            codeText.setOnLongClickListener(codeLongClickListener);
            noteText.setOnLongClickListener(noteLongClickListener);
        }

        // Fill the fields with data
        if (mode == MODE_EDIT || mode == MODE_VIEW) 
        {
            // Check whether the calling intent gave a primary key
            primaryKey = intent.getLongExtra("PRIMARY_KEY", -1L);
            // Edit and view need a PRIMARY_KEY extra. Without one, or when the entry cannot be
            // loaded, the activity cancels.
            if (primaryKey == -1L) 
            {
                finishWithResult(Activity.RESULT_CANCELED);
                return;
            }

            // Get the data
            PinEntry pinEntry = loadPinEntry();
            if (pinEntry == null) 
            {
                finishWithResult(Activity.RESULT_CANCELED);
                return;
            }

            // Store the original name
            originalName = pinEntry.title.value.trim();

            // Set up the edit fields
            if (mode == MODE_EDIT) 
            {
                // The title is trimmed here as in originalName, so an unchanged name passes the
                // duplicate check. Code and note are shown as stored.
                itemNameEdit.setText(pinEntry.title.value.trim());
                codeEdit.setText(pinEntry.code.value);
                noteEdit.setText(pinEntry.note.value);

            } 
            else 
            {
                // Set up the text views
                itemNameText.setText(pinEntry.title.value.trim());
                codeText.setText(pinEntry.code.value);
                noteText.setText(pinEntry.note.value);
            }
        }
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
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
        
        // Leave while the database is locked, so no information leaks
        if (CgApplication.getInstance().locked) 
        {
            // While the app is locked, this finishes so that an entry is not shown before the
            // password is entered again.
            finish();
            // Stop here
            return;
        }
        
        // In view mode, tell the user how to copy the information
        if (mode == MODE_VIEW) 
        {
            Toast.makeText(this, R.string.clipboard_howto_copy_info, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() 
    {
        // View mode has no edit fields, so focus is set only in the two edit modes.
        super.onStart();

        // Focus the fitting edit field
        if (mode == MODE_CREATE_NEW) 
        {
            // Focus the item name field
            itemNameEdit.requestFocus();
        } 
        else if (mode == MODE_EDIT) 
        {
            // Focus the code field
            codeEdit.requestFocus();
        }
    }

    @Override
    public void onStop() 
    {
        super.onStop();
    }
}
