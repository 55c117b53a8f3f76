/*
 * Static helpers that act like a user on the device and are shared by the test classes. start()
 * launches the login page and grants every permission request it makes. logIn, open, type, click,
 * answer and dialogMessage then drive screens and read their dialogs. After any action that posts
 * work, the helpers idle the main looper, and with tasksInline the AsyncTasks also run during that
 * idle. store and the entry builders put data straight into the database, which must already be
 * open after a login.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What a user does on the device: start the app from the launcher, allow its permissions,
 * type, click and read dialogs.
 */
final class User {
	private User() {
	}

	static ActivityController<CgLoginPageActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager's launch intent starts the page with the same action and category
		// the launcher uses.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<CgLoginPageActivity> controller =
				Robolectric.buildActivity(CgLoginPageActivity.class, launch).setup();
		ShadowActivity shadow = shadowOf(controller.get());
		// Each request is answered with Allow, as the user taps it and the system hands it back.
		for (Intent asked; (asked = shadow.getNextStartedActivity()) != null; ) {
			String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			shadowOf(app).grantPermissions(names);
			// Each request gets back its own names with one GRANTED result, together with
			// RESULT_OK.
			shadow.receiveResult(asked, android.app.Activity.RESULT_OK, new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
							new int[] {PackageManager.PERMISSION_GRANTED}));
		}
		// Idling lets the page act on the granted results before the controller is returned.
		idle();
		return controller;
	}

	/** Types the password (and its confirmation on a first start), logs in and opens the tab list. */
	static ActivityController<CgTabListActivity> logIn(CgLoginPageActivity page, String password) {
		// The text is set directly; no key events are sent.
		type(page, R.id.password_edit, password);
		if (shown(page, R.id.confirm_password_edit)) {
			type(page, R.id.confirm_password_edit, password);
		}
		click(page, R.id.login_btn);
		return open(page, CgTabListActivity.class);
	}

	/** Builds the activity that the given one started last, as the system would. */
	static <T extends android.app.Activity> ActivityController<T> open(android.app.Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, so each start can be opened
		// only once.
		Intent started = shadowOf(from).getNextStartedActivity();
		// It fails with an AssertionError when nothing was started or when a different class was
		// started; the message names the intent it found.
		if (started == null || !started.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("not started: " + type.getSimpleName() + ", but " + started);
		}
		// setup() takes the activity through create, start and resume until it is visible.
		ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
		idle();
		return controller;
	}

	static void idle() {
		// This runs every task on the main looper that is due now, including tasks that those
		// tasks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(android.app.Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static boolean shown(android.app.Activity activity, int id) {
		// Only the view's own visibility is checked; a hidden parent does not make this return
		// false.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The message of the dialog that was shown last. */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null when no dialog has been shown; a dialog that is not an AlertDialog fails the
		// cast.
		return dialog == null ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	/** Taps a button of the dialog fragment shown under the tag. */
	static void answer(android.app.Activity activity, String tag, int button) {
		// With no fragment under the tag, the next line throws, which fails the test.
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		((AlertDialog) fragment.getDialog()).getButton(button).performClick();
		idle();
	}

	/** The app's AsyncTasks run at once when the main looper idles, in every test of a class. */
	static TestRule tasksInline() {
		return new ExternalResource() {
			@Override
			protected void before() {
				// Runnable::run executes each AsyncTask right where it is submitted.
				ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			}

			@Override
			protected void after() {
				// reset() puts the default executor back so that later test classes are not
				// affected.
				ShadowPausedAsyncTask.reset();
			}
		};
	}

	static PinEntry pin(String title, String code, String note) {
		PinEntry pin = new PinEntry();
		pin.title.value = title;
		pin.code.value = code;
		pin.note.value = note;
		return pin;
	}

	/** As CgAccountDetailsActivity fills it: server into notes, note into securityQuestion. */
	static AccountEntry account(String title, String user, String password, String server, String note) {
		AccountEntry account = new AccountEntry();
		account.title.value = title;
		account.login.value = user;
		account.password.value = password;
		account.notes.value = server;
		account.securityQuestion.value = note;
		return account;
	}

	/** Stores entries through the app's open database, as a details screen's OK does. */
	static void store(BaseEntry... entries) {
		// The database must be open, which is true only after a login.
		CodeGuardDatabase database = CgApplication.getInstance().database;
		for (BaseEntry entry : entries) {
			// A failed insert makes the test fail; success is taken to be a row id greater than 0.
			assertTrue(entry instanceof PinEntry ? database.insertPinEntry((PinEntry) entry) > 0
					: database.insertAccountEntry((AccountEntry) entry) > 0);
		}
	}
}
