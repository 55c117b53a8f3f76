/*
 * Drives the real tab list through its menu, tab buttons and list context menus into PIN and
 * account forms. It then reads back what the lists, detail screens, clipboard and database show.
 * Every screen goes through open(), which records its ActivityController in SCREENS so close() can
 * destroy the screen and pass its result to the tab list. A screen never closed, such as a refused
 * form, stays in the map. The static tabs field, set by logIn() before each test, is where every
 * helper starts.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** PIN, account and combo entries created, listed, viewed, edited and removed. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
	@Rule
	public final TestRule tasks = User.tasksInline();

	/**
	 * Keyed by identity so close() finds the very controller that created a given screen.
	 */
	private static final Map<Activity, ActivityController<?>> SCREENS = new IdentityHashMap<>();
	static CgTabListActivity tabs;

	@Before
	public void logIn() {
		logIn(User.start().get());
	}

	static CgTabListActivity logIn(CgLoginPageActivity page) {
		ActivityController<CgTabListActivity> controller = User.logIn(page, "pass1234");
		// The tab list's own controller is kept so close() can pause and resume it and the
		// progress test can destroy it.
		SCREENS.put(controller.get(), controller);
		return tabs = controller.get();
	}

	@Test
	public void pinEntriesAreCreatedListedViewedEditedAndRemoved() {
		create("Bank", "1234", "card");
		create("alarm", "9876", "");
		// Sorted ignoring case, so alarm precedes Bank; alarm's empty note is skipped by text(),
		// leaving no trailing space.
		assertEquals(List.of("alarm 9876", "Bank 1234 card"), rows(R.id.pin_list_view, R.id.item_name, R.id.code, R.id.note));
		// itemID 1 is Bank, the first entry created.
		assertEquals("Bank", stored("SELECT name FROM item WHERE itemID = 1"));
		assertEquals("1234", stored("SELECT code FROM pin WHERE itemID = 1"));

		// Position 1 is Bank in the sorted list.
		Activity view = item(R.id.pin_list_view, 1, R.id.item_view);
		assertEquals(view.getString(R.string.clipboard_howto_copy_info), ShadowToast.getTextOfLatestToast());
		assertEquals("Bank 1234 card", text(view.getWindow().getDecorView(), R.id.item_name_text, R.id.code_text, R.id.note_text));
		view.findViewById(R.id.code_text).performLongClick();
		assertEquals("1234", clip());
		close(view);
		assertEquals("", clip());
		assertEquals(view.getString(R.string.clipboard_cleared), ShadowToast.getTextOfLatestToast());

		// Position 0 is alarm; renamed Zoo, it sorts after Bank.
		edit(R.id.pin_list_view, 0, R.id.item_name_edit, "Zoo");
		assertEquals(List.of("Bank", "Zoo"), rows(R.id.pin_list_view, R.id.item_name));
		remove(R.id.pin_list_view, 0, "CONFIRM_DELETE_ENTRY_DLG_TAG");
		assertEquals(List.of("Zoo"), rows(R.id.pin_list_view, R.id.item_name));
	}

	@Test
	public void accountEntriesAreCreatedViewedOpenedEditedAndRemoved() {
		tab(1);
		create("Mail", "joe", "secret", "mail.example.org", "work");
		create("bank", "ann", "pw", "", "");
		assertEquals(List.of("bank ann pw", "Mail joe secret mail.example.org work"),
				rows(R.id.account_list_view, R.id.item_name, R.id.user_id, R.id.password, R.id.line3, R.id.line4));
		assertEquals("mail.example.org", stored("SELECT server FROM account WHERE itemID = 1"));

		Activity view = item(R.id.account_list_view, 1, R.id.item_view);
		assertEquals("Mail joe secret mail.example.org work", text(view.getWindow().getDecorView(),
				R.id.item_name_text, R.id.user_id_text, R.id.password_text, R.id.server_text, R.id.note_text));
		User.click(view, R.id.open_btn);
		Intent browser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://mail.example.org", browser.getAction() + " " + browser.getDataString());
		// A copied value stays when the clipboard holds something else by the time the screen closes.
		view.findViewById(R.id.password_text).performLongClick();
		assertEquals("secret", clip());
		((ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "other"));
		close(view);
		assertEquals("other", clip());

		Activity edit = item(R.id.account_list_view, 1, R.id.item_edit);
		User.type(edit, R.id.server_edit, "https://mail.example.org");
		User.click(edit, R.id.open_btn);
		assertEquals("https://mail.example.org", shadowOf(edit).getNextStartedActivity().getDataString());
		User.type(edit, R.id.item_name_edit, "Anna");
		User.click(edit, R.id.ok_btn);
		// OK was clicked directly rather than through ok(), so this is the edit form's only
		// close().
		close(edit);
		assertEquals(List.of("Anna", "bank"), rows(R.id.account_list_view, R.id.item_name));
		remove(R.id.account_list_view, 1, "CONFIRM_DELETE_ENTRY_DLG_TAG");
		assertEquals(List.of("Anna"), rows(R.id.account_list_view, R.id.item_name));
	}

	@Test
	public void comboListShowsBothKindsAndCreatesViewsEditsAndRemovesThem() {
		tab(2);
		assertFalse(tabs.getCurrentActivity().isFinishing());
		create("Door", 0, "0000");
		create("alarm", 1, "joe", "pw");
		// Each combo row fills either its PIN or its account views; text() skips the hidden set,
		// so one id list reads both kinds.
		assertEquals(List.of("alarm joe pw", "Door 0000"), rows(R.id.combo_list_view,
				R.id.account_name, R.id.account_user_id, R.id.account_password, R.id.pin_name, R.id.pin_code));
		View door = item(R.id.combo_list_view, 1, R.id.item_view).getWindow().getDecorView();
		assertEquals("Door 0000", text(door, R.id.item_name_text, R.id.code_text));
		View alarm = item(R.id.combo_list_view, 0, R.id.item_view).getWindow().getDecorView();
		assertEquals("alarm joe", text(alarm, R.id.item_name_text, R.id.user_id_text));

		edit(R.id.combo_list_view, 1, R.id.item_name_edit, "Bell");
		edit(R.id.combo_list_view, 0, R.id.item_name_edit, "Car");
		assertEquals(List.of("Bell", "Car"), rows(R.id.combo_list_view, R.id.pin_name, R.id.account_name));
		// Bell, a PIN, goes first with its own confirmation tag; Car then moves to position 0 and
		// needs the account tag.
		remove(R.id.combo_list_view, 0, "CONFIRM_DELETE_PIN_ENTRY_DLG_TAG");
		remove(R.id.combo_list_view, 0, "CONFIRM_DELETE_ACCOUNT_ENTRY_DLG_TAG");
		assertEquals(List.of(), rows(R.id.combo_list_view, R.id.pin_name, R.id.account_name));
	}

	@Test
	public void namesMustBeGivenAndFreeOnCreateWhileAnEditMayKeepItsOwn() {
		create("Bank", "1", "");
		assertFalse(create("  ", "2", "").isFinishing());
		assertEquals(tabs.getString(R.string.info_invalid_name_warn), User.dialogMessage());
		assertFalse(create("Bank", "2", "").isFinishing());
		assertEquals(tabs.getString(R.string.info_duplicate_name_entry_warn), User.dialogMessage());
		// Changing only the code keeps the entry's own name, which is accepted.
		edit(R.id.pin_list_view, 0, R.id.code_edit, "5");
		assertEquals(List.of("Bank 5"), rows(R.id.pin_list_view, R.id.item_name, R.id.code));

		tab(1);
		// Names must be free across kinds: an account can't take the PIN entry's name Bank.
		assertFalse(create("Bank", "joe").isFinishing());
		assertEquals(tabs.getString(R.string.info_duplicate_name_entry_warn), User.dialogMessage());
		create("Mail", "joe");
		assertFalse(edit(R.id.account_list_view, 0, R.id.item_name_edit, "Bank").isFinishing());
		edit(R.id.account_list_view, 0, R.id.user_id_edit, "ann");
		assertEquals(List.of("Mail ann"), rows(R.id.account_list_view, R.id.item_name, R.id.user_id));
	}

	@Test
	public void entriesAreInsertedSortedIgnoringCaseAfterEqualTitles() {
		for (String name : new String[] {"b", "D", "c", "B"}) {
			create(name, "1", "");
		}
		// Equal titles ignoring case keep creation order: B, made after b, follows it.
		assertEquals(List.of("b", "B", "c", "D"), rows(R.id.pin_list_view, R.id.item_name));
		tab(2);
		create("C", 1, "joe");
		assertEquals(List.of("b", "B", "c", "C", "D"), rows(R.id.combo_list_view, R.id.pin_name, R.id.account_name));
		// A cancelled type choice opens no form.
		shadowOf((Activity) tabs).clickMenuItem(R.id.item_create_new);
		Activity select = open(CgSelectItemTypeActivity.class);
		User.click(select, R.id.cancel_btn);
		close(select);
		Intent next = shadowOf((Activity) tabs).getNextStartedActivity();
		assertTrue(next == null || next.getComponent() == null);
	}

	@Test
	public void leavingTheComboTabWhileItLoadsClosesItsProgressDialog() {
		// A no-op executor means the combo tab's loading task never runs, so its progress dialog
		// stays up.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		tab(2);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The tab list itself is taken out of SCREENS and destroyed, which must dismiss the
		// dialog.
		SCREENS.remove(tabs).pause().stop().destroy();
		assertFalse(loading.isShowing());
	}

	// ---------------------------------------------------------------- helpers

	/** Menu "create new" on the current tab, the form filled and OK; returns the form (open if refused). */
	static Activity create(String name, String... fields) {
		shadowOf((Activity) tabs).clickMenuItem(R.id.item_create_new);
		return form(name, fields);
	}

	private static Activity form(String name, String... fields) {
		// The form kind is told from the intent the menu just started; peeking leaves it for
		// open().
		boolean pin = shadowOf((Activity) tabs).peekNextStartedActivity().getComponent().getShortClassName().contains("Pin");
		Activity form = pin ? open(CgPinDetailsActivity.class) : open(CgAccountDetailsActivity.class);
		int[] ids = pin ? new int[] {R.id.item_name_edit, R.id.code_edit, R.id.note_edit}
				: new int[] {R.id.item_name_edit, R.id.user_id_edit, R.id.password_edit, R.id.server_edit, R.id.note_edit};
		// Index 0 types the name and index i types fields[i-1]; typing stops when either array
		// runs out. For example, create("Bank", "joe") on the account form fills the name and user
		// id and leaves the other three fields untouched.
		for (int i = 0; i <= fields.length && i < ids.length; i++) {
			User.type(form, ids[i], i == 0 ? name : fields[i - 1]);
		}
		return ok(form);
	}

	/** On the combo tab: "create new", type 0 PIN or 1 account chosen, then the form. */
	private static Activity create(String name, int type, String... fields) {
		shadowOf((Activity) tabs).clickMenuItem(R.id.item_create_new);
		Activity select = open(CgSelectItemTypeActivity.class);
		User.click(select, type == 0 ? R.id.pin_code_btn : R.id.account_btn);
		User.click(select, R.id.ok_btn);
		close(select);
		return form(name, fields);
	}

	private static Activity edit(int listId, int position, int fieldId, String value) {
		Activity form = item(listId, position, R.id.item_edit);
		User.type(form, fieldId, value);
		return ok(form);
	}

	private static Activity ok(Activity form) {
		User.click(form, R.id.ok_btn);
		// A refused form doesn't finish and stays registered, so callers can still check
		// isFinishing() on it.
		if (form.isFinishing()) {
			close(form);
		}
		return form;
	}

	private static void remove(int listId, int position, String dialogTag) {
		// Taken before item() because the confirmation dialog belongs to the list screen, and
		// item() returns null for a remove.
		Activity list = tabs.getCurrentActivity();
		item(listId, position, R.id.item_remove);
		User.answer(list, dialogTag, DialogInterface.BUTTON_POSITIVE);
	}

	static void tab(int index) {
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		User.idle();
	}

	static <T extends Activity> T open(Class<T> type) {
		ActivityController<T> controller = User.open(tabs, type);
		SCREENS.put(controller.get(), controller);
		return controller.get();
	}

	/** The screen closes and, as the system does, the tab list hands its result to the tab that started it. */
	static void close(Activity screen) {
		screen.finish();
		SCREENS.remove(screen).pause().stop().destroy();
		// The request code the tab list used for this screen is looked up from the screen's
		// intent, because dispatchActivityResult is called by hand below.
		Object asked = ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
				"getTargetAndRequestCodeForIntent", from(Intent.class, screen.getIntent()));
		// The current tab's tag routes the screen's result code and data to the tab activity that
		// started it.
		ReflectionHelpers.callInstanceMethod(ActivityGroup.class, tabs, "dispatchActivityResult",
				from(String.class, tabs.getTabHost().getCurrentTabTag()), from(int.class, ReflectionHelpers.getField(asked, "requestCode")),
				from(int.class, shadowOf(screen).getResultCode()), from(Intent.class, shadowOf(screen).getResultIntent()),
				from(ComponentCaller.class, null), from(String.class, "result"));
		// Pausing and resuming the tab list runs its resume path, as on returning from the closed
		// screen.
		SCREENS.get(tabs).pause().resume();
		User.idle();
	}

	/** Long-presses a row of the current tab's list, picks a context menu item, returns the screen it opens. */
	private static Activity item(int listId, int position, int itemId) {
		ListView list = layout(listId);
		// The row must be laid out to exist; the context menu shows as a dialog whose list holds
		// the menu items.
		list.showContextMenuForChild(list.getChildAt(position));
		User.idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Every item with the wanted id is clicked; if none matches, nothing is.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		User.idle();
		if (itemId == R.id.item_remove) {
			return null;
		}
		try {
			// The screen class comes from the intent the menu item started, and it is opened
			// through open() so it's tracked.
			return open(Class.forName(shadowOf((Activity) tabs).peekNextStartedActivity().getComponent().getClassName())
					.asSubclass(Activity.class));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** What each row of the current tab's list shows in the given views. */
	static List<String> rows(int listId, int... ids) {
		ListView list = layout(listId);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), ids));
		}
		return texts;
	}

	private static ListView layout(int listId) {
		ListView list = tabs.getCurrentActivity().findViewById(listId);
		// Exact 480 by 2000 pixel specs make the ListView create child rows; only rows fitting
		// that height become children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/** The shown, non-empty texts of the given views, space separated. */
	private static String text(View root, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			TextView t = root.findViewById(id);
			boolean shown = true;
			// A view counts as shown only if it and every parent up to root are VISIBLE; for
			// example, account views hidden in a PIN combo row are skipped.
			for (View v = t; v != root; v = (View) v.getParent()) {
				shown &= v.getVisibility() == View.VISIBLE;
			}
			if (shown && t.getText().length() > 0) {
				s.append(s.length() > 0 ? " " : "").append(t.getText());
			}
		}
		return s.toString();
	}

	private static String clip() {
		return ((ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** A stored value: hex in the database, read back with the key the login read. */
	private static String stored(String sql) {
		try (Cursor c = CgApplication.getInstance().database.database.rawQuery(sql, null)) {
			c.moveToFirst();
			// The raw column must be at least 32 uppercase hex digits, so the value typed isn't
			// what's stored.
			assertTrue(c.getString(0).matches("[0-9A-F]{32,}"));
			SecretValue value = new SecretValue();
			value.load(CryptoUtil.KeyType.SECONDARY_KEY, c.getString(0));
			return value.value;
		}
	}
}
