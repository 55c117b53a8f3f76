/*
 * Robolectric tests drive the login page through User's helpers the way a person would: they start
 * it from the launcher, type, click and answer dialog fragments by their tags. They then check the
 * database and keystore files on disk, whether CgApplication's database is open, and which
 * activity was started next. Many tests log in once so that the files exist, then call
 * User.start() again to get a fresh page on an existing database, where the confirm field is
 * hidden. Lifecycles are moved by hand through ActivityController. exitTabList, finishFromChild
 * and backToLoginPage carry a finished tab list's result back to the login page, as the system
 * would on a device.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** First start, log in, the login page's menu, lock and exit. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * AsyncTasks run on the calling thread when the looper idles, so the work a click starts has
	 * finished when User.click returns.
	 */
	@Rule
	public final TestRule tasks = User.tasksInline();

	@Test
	public void firstStartCreatesDatabaseAndKeystoreAndOpensTheTabList() {
		// On an empty data directory the page shows the confirm field, which is how first start is
		// told apart from a later login.
		CgLoginPageActivity page = User.start().get();
		assertTrue(User.shown(page, R.id.confirm_password_edit));

		// logIn fills both fields because the confirm field is shown, then fails unless the tab
		// list was started.
		CgTabListActivity tabs = User.logIn(page, "secret1").get();

		// With no stored startup tab, the tab list opens on the PIN list.
		assertTrue(tabs.getCurrentActivity() instanceof CgPinListActivity);
		assertTrue(databaseFile().exists());
		assertTrue(keyStoreFile().exists());
		// The login page stays alive under the tab list so that it can later receive the tab
		// list's result.
		assertFalse(page.isFinishing());
	}

	@Test
	public void loginOnAnExistingDatabaseListsTheStoredEntries() {
		ActivityController<CgLoginPageActivity> pageCtl = User.start();
		ActivityController<CgTabListActivity> tabsCtl = User.logIn(pageCtl.get(), "secret1");
		// The page is paused and stopped because the tab list now covers it; backToLoginPage
		// restarts it from this state.
		pageCtl.pause().stop();
		shadowOf((Activity) tabsCtl.get()).clickMenuItem(R.id.item_create_new);
		CgPinDetailsActivity details = User.open(tabsCtl.get(), CgPinDetailsActivity.class).get();
		User.type(details, R.id.item_name_edit, "Bank card");
		User.type(details, R.id.code_edit, "4711");
		User.click(details, R.id.ok_btn);
		assertTrue(details.isFinishing());
		// The neutral answer logs off: the tab list ends with ACTION_LOGOFF, and the page closes
		// the database but stays open for a new login.
		exitTabList(pageCtl, tabsCtl, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("ACTION_LOGOFF", shadowOf((Activity) tabsCtl.get()).getResultIntent().getAction());
		assertFalse(pageCtl.get().isFinishing());
		assertFalse(CgApplication.getInstance().database.isOpen());
		// The confirm field is hidden because a database now exists, so this is a normal login
		// rather than a first start.
		assertFalse(User.shown(pageCtl.get(), R.id.confirm_password_edit));

		CgTabListActivity tabs = User.logIn(pageCtl.get(), "secret1").get();

		ListView list = tabs.getCurrentActivity().findViewById(R.id.pin_list_view);
		// populateItems creates the row views; without it getChildCount would be 0.
		shadowOf(list).populateItems();
		// The entry stored before logging off is read back after logging in again with the same
		// password.
		assertEquals(1, list.getChildCount());
		assertEquals("Bank card", text(list.getChildAt(0), R.id.item_name));
		assertEquals("4711", text(list.getChildAt(0), R.id.code));
	}

	@Test
	public void loginMenuOpensAboutAndInformationDeletesTheDatabaseAndResetsPreferences() {
		// The first login only creates the files; the second start gives a page on the existing
		// database.
		User.logIn(User.start().get(), "secret1");
		CgLoginPageActivity page = User.start().get();

		// assertShows searches the visible view tree of each opened screen for the resource text.
		shadowOf(page).clickMenuItem(R.id.item_about);
		assertShows(User.open(page, CgAboutActivity.class).get(), R.string.about_text);
		shadowOf(page).clickMenuItem(R.id.item_info);
		assertShows(User.open(page, CgInformationActivity.class).get(), R.string.information_text);

		shadowOf(page).clickMenuItem(R.id.item_delete_database);
		// Idling lets the confirmation dialog fragment be added before its message is read.
		User.idle();
		assertEquals(page.getString(R.string.confirm_delete_db_query), User.dialogMessage());
		// Confirming removes both files, and the same page switches back to first-start mode with
		// the confirm field shown.
		User.answer(page, "CONFIRM_DELETE_DB_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		assertFalse(databaseFile().exists());
		assertFalse(keyStoreFile().exists());
		assertTrue(User.shown(page, R.id.confirm_password_edit));

		// A stored value gives the emptiness check something to clear; commit writes at once.
		PreferenceManager.getDefaultSharedPreferences(page).edit().putString("PREF_STARTUP_TAB_LIST", "2").commit();
		shadowOf(page).clickMenuItem(R.id.item_reset_preferences);
		User.idle();
		User.answer(page, "CONFIRM_RESET_SETTINGS_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		// The reset empties every default shared preference, not only the startup tab, and a toast
		// reports it.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getAll().isEmpty());
		assertEquals(page.getString(R.string.reset_preferences_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenOffLocksTheAppAndTheLoginPageAsksAgain() {
		ActivityController<CgLoginPageActivity> pageCtl = User.start();
		ActivityController<CgTabListActivity> tabsCtl = User.logIn(pageCtl.get(), "secret1");
		pageCtl.pause().stop();
		shadowOf((Activity) tabsCtl.get()).clickMenuItem(R.id.item_create_new);
		// The tab list is stopped under the details screen, as on a device.
		tabsCtl.pause().stop();
		ActivityController<CgPinDetailsActivity> detailsCtl = User.open(tabsCtl.get(), CgPinDetailsActivity.class);

		detailsCtl.pause().stop();
		// The broadcast is delivered when the looper idles; from then on the app is locked.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		User.idle();
		// Coming back to the front after the lock, the details screen finishes itself instead of
		// showing the entry.
		detailsCtl.restart().start().resume();
		assertTrue(detailsCtl.get().isFinishing());
		// The finished details screen is destroyed here by hand, as the system would do.
		detailsCtl.pause().stop().destroy();
		tabsCtl.restart().start().resume();
		User.idle();
		// The current tab also finishes when resumed, and finishFromChild passes this up to the
		// tab list.
		finishFromChild(tabsCtl.get());

		assertTrue(tabsCtl.get().isFinishing());
		// The tab list's result reaches the page, and the page is resumed on the password form
		// with the database closed.
		backToLoginPage(pageCtl, tabsCtl);
		CgLoginPageActivity page = pageCtl.get();
		assertFalse(page.isFinishing());
		assertTrue(User.shown(page, R.id.login_form));
		assertFalse(User.shown(page, R.id.confirm_password_edit));
		// The ordinary password hint and the hidden confirm field show that this is a login on the
		// kept database, not a first start.
		assertEquals(page.getString(R.string.password_hint),
				((TextView) page.findViewById(R.id.password_edit)).getHint().toString());
		assertFalse(CgApplication.getInstance().database.isOpen());
		assertTrue(User.logIn(page, "secret1").get().getCurrentActivity() instanceof CgPinListActivity);
	}

	@Test
	public void firstStartRefusesAShortOrUnconfirmedPasswordAndIgnoresAnEmptyOne() {
		CgLoginPageActivity page = User.start().get();

		// An empty password does nothing: no dialog fragment is added.
		User.click(page, R.id.login_btn);
		assertEquals(0, page.getFragmentManager().getFragments().size());

		// "abc" (3 characters) is refused for length, while "abcd" below passes the length check
		// and fails only on confirmation, so 4 is the shortest accepted password.
		User.type(page, R.id.password_edit, "abc");
		User.type(page, R.id.confirm_password_edit, "abc");
		User.click(page, R.id.login_btn);
		assertEquals(page.getString(R.string.password_len_msg), User.dialogMessage());
		User.answer(page, "PASSWORD_LEN_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		// Answering the length dialog empties the confirm field.
		assertEquals("", text(page.getWindow().getDecorView(), R.id.confirm_password_edit));

		User.type(page, R.id.password_edit, "abcd");
		User.type(page, R.id.confirm_password_edit, "abce");
		User.click(page, R.id.login_btn);
		assertEquals(page.getString(R.string.invalid_password_confirmation_warn), User.dialogMessage());
		User.answer(page, "INCORRECT_PWD_CONFIRMATION_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		// Neither refusal writes any file; only a successful first login creates them.
		assertFalse(databaseFile().exists());
		assertFalse(keyStoreFile().exists());

		assertTrue(User.logIn(page, "abcd").get().getCurrentActivity() instanceof CgPinListActivity);
	}

	@Test
	public void wrongPasswordsCountDownUntilTheFifthErasesTheDatabase() {
		User.logIn(User.start().get(), "secret1");
		CgLoginPageActivity page = User.start().get();
		// The message ends with the number of tries left: the first wrong password of five shows
		// 4, and the second shows 3.
		String invalid = page.getString(R.string.invalid_password_msg);
		assertEquals(invalid + " 4", wrongLogin(page, "INVALID_PASSWORD_DLG_TAG"));
		assertEquals(invalid + " 3", wrongLogin(page, "INVALID_PASSWORD_DLG_TAG"));

		// The right password logs in and starts the count again.
		User.logIn(page, "secret1");
		page = User.start().get();
		// Four wrong tries count down 4, 3, 2, 1 and leave the database in place.
		for (int left = 4; left > 0; left--) {
			assertEquals(invalid + " " + left, wrongLogin(page, "INVALID_PASSWORD_DLG_TAG"));
		}
		assertTrue(databaseFile().exists());

		// The fifth wrong try shows a different dialog and deletes both files.
		assertEquals(page.getString(R.string.too_many_login_attempts_warn),
				wrongLogin(page, "TOO_MANY_LOGIN_ATTEMPTS_DLG_TAG"));
		assertFalse(databaseFile().exists());
		assertFalse(keyStoreFile().exists());
		assertTrue(User.shown(page, R.id.confirm_password_edit));
		// A new start also opens in first-start mode, because the files are gone.
		assertTrue(User.shown(User.start().get(), R.id.confirm_password_edit));
	}

	@Test
	public void aLostKeystoreIsMadeAgainButTheOldEntriesStayUnreadable() {
		User.logIn(User.start().get(), "secret1");
		// Only the keystore file is removed; the database with its entries stays.
		assertTrue(keyStoreFile().delete());
		CgLoginPageActivity page = User.start().get();

		User.type(page, R.id.password_edit, "secret1");
		User.click(page, R.id.login_btn);

		// Login is refused with this toast and no activity is started, yet a new keystore file is
		// written and the database is kept.
		assertEquals("Failed to read version2", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
		assertTrue(keyStoreFile().exists());
		assertTrue(databaseFile().exists());
	}

	@Test
	public void backOnAListCancelsOrQuits() {
		ActivityController<CgLoginPageActivity> pageCtl = User.start();
		ActivityController<CgTabListActivity> tabsCtl = User.logIn(pageCtl.get(), "secret1");
		pageCtl.pause().stop();

		// The negative answer cancels: the tab stays and the database stays open.
		exitTabList(pageCtl, tabsCtl, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(tabsCtl.get().isFinishing());
		assertTrue(CgApplication.getInstance().database.isOpen());

		// The positive answer quits: the tab list ends with ACTION_QUIT and the login page
		// finishes too.
		exitTabList(pageCtl, tabsCtl, DialogInterface.BUTTON_POSITIVE);
		assertEquals("ACTION_QUIT", shadowOf((Activity) tabsCtl.get()).getResultIntent().getAction());
		assertTrue(pageCtl.get().isFinishing());
	}

	@Test
	public void deleteDatabaseIsOfferedOnlyForADatabaseAndCancelKeepsIt() {
		CgLoginPageActivity page = User.start().get();
		// With no database yet, the menu item adds no dialog fragment.
		shadowOf(page).clickMenuItem(R.id.item_delete_database);
		User.idle();
		assertEquals(0, page.getFragmentManager().getFragments().size());

		User.logIn(page, "secret1");
		page = User.start().get();
		shadowOf(page).clickMenuItem(R.id.item_delete_database);
		User.idle();
		// Cancelling keeps both files.
		User.answer(page, "CONFIRM_DELETE_DB_DLG_TAG", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(databaseFile().exists());
		assertTrue(keyStoreFile().exists());
	}

	/** Types a wrong password, clicks login, answers the dialog shown under the tag and returns its message. */
	private static String wrongLogin(CgLoginPageActivity page, String tag) {
		User.type(page, R.id.password_edit, "wrong12");
		User.click(page, R.id.login_btn);
		// The dialog that the click has just shown is the latest one, so its message can be read
		// before it is answered.
		String message = User.dialogMessage();
		User.answer(page, tag, DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	/** Back on the current list, answered with the button; then the login page gets the result. */
	private static void exitTabList(ActivityController<CgLoginPageActivity> pageCtl,
			ActivityController<CgTabListActivity> tabsCtl, int button) {
		// Back goes to the current tab, which shows the exit dialog under its own fragment
		// manager; that is why the answer is given on this activity.
		Activity list = tabsCtl.get().getCurrentActivity();
		list.onBackPressed();
		User.idle();
		assertEquals(list.getString(R.string.confirm_exit_app), User.dialogMessage());
		User.answer(list, "ASK_IF_EXIT_APP_DLG_TAG", button);
		// On quit or logoff the tab has finished and the tab list follows; on cancel nothing
		// finishes and the page is left alone.
		finishFromChild(tabsCtl.get());
		if (tabsCtl.get().isFinishing()) {
			backToLoginPage(pageCtl, tabsCtl);
		}
	}

	/** A tab's finish() ends its TabActivity on the device (finishFromChild); the host's finish() only marks the tab. */
	private static void finishFromChild(CgTabListActivity tabs) {
		// Only a finishing tab is passed on, so an unfinished tab leaves the host running.
		if (tabs.getCurrentActivity().isFinishing()) {
			tabs.finishFromChild(tabs.getCurrentActivity());
		}
	}

	private static void backToLoginPage(ActivityController<CgLoginPageActivity> pageCtl,
			ActivityController<CgTabListActivity> tabsCtl) {
		// The activity is taken before it is destroyed so that its start intent and result can
		// still be read.
		CgTabListActivity tabs = tabsCtl.get();
		tabsCtl.pause().stop().destroy();
		// The tab list's result code and intent go to the page under the intent it was started
		// with, as when the tab list ends on a device.
		shadowOf(pageCtl.get()).receiveResult(tabs.getIntent(), shadowOf((Activity) tabs).getResultCode(),
				shadowOf((Activity) tabs).getResultIntent());
		// The page then comes back to the front, and idling runs whatever its result handling
		// posted.
		pageCtl.restart().start().resume();
		User.idle();
	}

	private static void assertShows(Activity screen, int textId) {
		assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(textId)));
	}

	/**
	 * Depth-first search: a TextView counts only if it is shown and its whole text is equal, so
	 * hidden or partial copies do not match.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
			return true;
		}
		// The loop condition also checks for ViewGroup, so a leaf view skips the loop and returns
		// false.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static File databaseFile() {
		// Robolectric gives every test a fresh data directory, so this file exists only after a
		// login in the same test.
		return RuntimeEnvironment.getApplication().getDatabasePath("CodeGuard.db");
	}

	private static File keyStoreFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "CGKeyStore");
	}
}
