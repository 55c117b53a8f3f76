/*
 * Lets the user set a new login password, checks the input and then changes it on a background
 * task. The click listener trims the new password and requires at least four characters and an
 * exact match in the confirmation field. A failed check shows a dialog, and onResult handles its
 * answer. A valid entry starts ChangePasswordTask, which re-keys the platform keystore, updates
 * the session secret, reads the keystore back and saves a code slot. The `password` field passes
 * the value from the listener to the task. onKeyDown and onResume check `changeTask` so the screen
 * is neither left nor finished while a change runs.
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
import android.widget.EditText;
import android.widget.Toast;

public class CgChangeLoginPasswordActivity extends NavigationActivity implements TextCallback {

	private EditText newPasswordInput, confirmPasswordInput;
	/**
	 * Holds the trimmed new password from the most recent click. onPreExecute copies it into the
	 * task, which works on that copy only.
	 */
	private String password;
	/**
	 * Stays null until the first valid submit. A status other than FINISHED tells the listener,
	 * onKeyDown and onResume that a change is still running.
	 */
	private ChangePasswordTask changeTask = null;

	@Override
	public void onResult(String dialogTag, int whichButton, CharSequence result) {
		// Only the two validation dialogs are handled here. Any other tag, such as the in-progress
		// or failed dialogs, returns early without moving focus.
		if (dialogTag.equals("PASSWORD_LEN_DLG_TAG")) {
			// nothing to clear
		} else if (dialogTag.equals("INCORRECT_PWD_CONFIRMATION_DLG_TAG")) {
			confirmPasswordInput.setText("");
		} else {
			return;
		}

		// set focus to the password confirmation EditText
		confirmPasswordInput.requestFocus();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_login_password);

		// The listener fields are assigned by their initializers when the instance is built, so
		// they are set before onCreate wires them here.
		Button change_password_button = (Button) findViewById(R.id.change_password_btn);
		change_password_button
				.setOnClickListener(change_password_button_listener);

		Button cancel_button = (Button) findViewById(R.id.cancel_btn);
		cancel_button.setOnClickListener(cancel_button_listener);

		// Both input fields are assigned only here. The listener and the task read and clear them
		// later.
		newPasswordInput = (EditText) findViewById(R.id.new_password_edit);

		confirmPasswordInput = (EditText) findViewById(R.id.confirm_password_edit);
	}

	// ****************************************************
	// onCreateOptionsMenu
	// ****************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.change_login_password_menu, menu);

		return true;
	}

	// ****************************************************
	// onOptionsItemSelected
	// ****************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// The info item opens the information screen and reports the event handled. Every other
		// item is passed to the base class.
		switch (item.getItemId()) {
		case R.id.item_info: {
			startActivity(new Intent(this, CgInformationActivity.class));
			break;
		}
		default: {
			ret = super.onOptionsItemSelected(item);
			break;
		}
		}
		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// check if back key was pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// check if the change password task is still running
			if (changeTask != null
					&& !changeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				// The back key is consumed while a change runs. It shows an OK-only notice instead
				// of leaving the screen partway through re-keying.
				String title = getString(R.string.please_wait_title);
				String message = getString(R.string.change_password_in_progress_warn);
				String positiveButtonLabel = getString(R.string.ok);
				String neutralButtonLabel = "";
				String negativeButtonLabel = "";

				AlertDialogFragment.show(this,
						"CHANGE_PASSWORD_IN_PROGRESS_DLG_TAG", title, message,
						positiveButtonLabel, negativeButtonLabel,
						neutralButtonLabel);

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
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

		// if the change password task is still running, clear the locked flag
		// so that this activity is not finished while the password is being
		// changed
		if (changeTask != null
				&& !changeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			// This writes the app-wide flag, so the `locked` check below then sees false and does
			// not finish the screen.
			CgApplication.getInstance().locked = false;
		}

		// if the app was locked, finish this activity
		if (CgApplication.getInstance().locked) {
			finish();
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

	private View.OnClickListener change_password_button_listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Labels start empty, and each failing branch fills in only the positive one.
			String defaultMsg = "", positiveButtonLabel = "", neutralButtonLabel = "", negativeButtonLabel = "";

			// Only the new password is trimmed. The confirmation at 181 is compared untrimmed, so
			// new "abcd " with confirmation "abcd " becomes "abcd" against "abcd " and fails.
			password = newPasswordInput.getText().toString().trim();

			// For example, "abc" has length 3 and is rejected. Only the confirmation is cleared,
			// and the new-password text stays for editing.
			if (password.length() < 4) {
				confirmPasswordInput.setText("");

				defaultMsg = getString(R.string.password_len_msg);
				positiveButtonLabel = getString(R.string.ok);
				AlertDialogFragment
						.show(CgChangeLoginPasswordActivity.this,
								"PASSWORD_LEN_DLG_TAG",
								getString(R.string.password_invalid_title),
								defaultMsg, positiveButtonLabel,
								negativeButtonLabel, neutralButtonLabel);
			} else if (confirmPasswordInput != null
					&& !confirmPasswordInput.getText().toString()
							.equals(password)) {
				defaultMsg = getString(R.string.invalid_password_confirmation_warn);
				positiveButtonLabel = getString(R.string.ok);
				AlertDialogFragment
						.show(CgChangeLoginPasswordActivity.this,
								"INCORRECT_PWD_CONFIRMATION_DLG_TAG",
								getString(R.string.password_invalid_title),
								defaultMsg, positiveButtonLabel,
								negativeButtonLabel, neutralButtonLabel);
			} else {
				// A second click while a change is running starts nothing. The task ignores its
				// null params.
				if (changeTask == null
						|| changeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					// create change password task to run in the background
					changeTask = new ChangePasswordTask();

					// now start changeTask task
					changeTask.execute((String[]) null);
				}
			}
		} // ends onClick
	};

	private View.OnClickListener cancel_button_listener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private final class ChangePasswordTask extends
			AsyncTask<String, Void, Boolean> {

		ProgressDialog progressDialog;
		private String newPassword;

		protected void onPreExecute() {
			// onPreExecute runs on the UI thread when execute is called, so the snapshot is taken
			// before the fields are cleared just below.
			this.newPassword = password;

			// clear any user input
			newPasswordInput.setText("");
			confirmPasswordInput.setText("");

			// display progress dialog
			this.progressDialog = ProgressDialog.show(
					CgChangeLoginPasswordActivity.this,
					"",
					CgChangeLoginPasswordActivity.this
							.getString(R.string.change_login_password_progress_msg));
		}

		/**
		 * The result is true only if every step succeeds in order. The keystore must exist and
		 * accept changePassword(seed, old, new). Then readKeyStore must succeed with the new
		 * password, and saveInfoEntry must store the slot. A missing keystore returns false with
		 * the session secret untouched.
		 */
		protected Boolean doInBackground(String... params) {
			// generate an empty code slot
			SerializedRecord codeRecord = new SerializedRecord(null);
			SerializedRecord noteRecord = new SerializedRecord(null);

			// encrypt data for secure database storage
			CodeSlot slot = new CodeSlot(CgApplication.getInstance().database
					.getVersion());
			slot.codeValue.value = codeRecord.serialize();
			slot.noteValue.value = noteRecord.serialize();
			boolean success = false;

			String seed = CgApplication.getInstance().seed;
			String oldPassword = CgApplication.getInstance().secret;

			KeyStoreHelper keyHelper = new KeyStoreHelper();

			// update the settings for the platform keystore
			if (keyHelper.keyStoreExists()) {
				success = keyHelper.changePassword(seed, oldPassword,
						newPassword);
			}

			// The session secret is replaced before readKeyStore runs. If the read or the save
			// then fails, the secret already holds the new password even though the task returns
			// false.
			if (success) {
				// update session password
				CgApplication.getInstance().setSecret(newPassword);

				// do any encryption password updating here
				success = keyHelper.readKeyStore(seed, newPassword, false,
						true, false);
				if (success) {
					// save code slot
					success = CgApplication.getInstance().database
							.saveInfoEntry(slot);
				}
			}

			return success;
		}

		/**
		 * A failure raises a dialog whose tag onResult ignores. The user stays on this screen with
		 * both fields already cleared by onPreExecute.
		 */
		protected void onPostExecute(Boolean result) {
			// dismiss progress dialog
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
			}

			// These flags are set whether or not the change succeeded. They make the
			// lists reload their entries on their next resume.
			CgApplication.getInstance().reloadPinList = true;
			CgApplication.getInstance().reloadAccountList = true;
			CgApplication.getInstance().reloadComboList = true;

			// On success a toast is shown and the screen closes. The reload flags set above make
			// the lists refresh on their next resume.
			if (result) {
				Toast toast = Toast.makeText(
						CgChangeLoginPasswordActivity.this,
						R.string.password_changed_info, Toast.LENGTH_LONG);
				toast.show();

				// exit this activity
				finish();
			} else {
				String defaultMsg = getString(R.string.change_password_failed_warn);
				String positiveButtonLabel = getString(R.string.ok);
				String neutralButtonLabel = "";
				String negativeButtonLabel = "";

				AlertDialogFragment.show(
						CgChangeLoginPasswordActivity.this,
						"CHANGE_PASSWORD_FAILED_DLG_TAG",
						getString(R.string.general_error_title), defaultMsg,
						positiveButtonLabel, negativeButtonLabel,
						neutralButtonLabel);
			}
		}
	}
}
