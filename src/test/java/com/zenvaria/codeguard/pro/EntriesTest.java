package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J5, J6, J7: PIN, account and combo entries created, listed, viewed, edited and removed. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
	private static final Map<Activity, ActivityController<?>> SCREENS = new IdentityHashMap<>();
	private CgTabListActivity tabs;

	@Before
	public void logIn() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		tabs = logIn(User.start().get());
	}

	static CgTabListActivity logIn(CgLoginPageActivity page) {
		ActivityController<CgTabListActivity> controller = User.logIn(page, "pass1234");
		SCREENS.put(controller.get(), controller);
		return controller.get();
	}

	@After
	public void reset() {
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void pinEntriesAreCreatedListedViewedEditedAndRemoved() {
		create(tabs, "Bank", "1234", "card");
		create(tabs, "alarm", "9876", "");
		assertEquals(List.of("alarm", "Bank"), rows(tabs, R.id.pin_list_view, R.id.item_name));
		assertEquals(List.of("9876", "1234 card"), rows(tabs, R.id.pin_list_view, R.id.code, R.id.note));
		assertEquals("Bank", stored("SELECT name FROM item WHERE itemID = 1"));
		assertEquals("1234", stored("SELECT code FROM pin WHERE itemID = 1"));

		CgPinDetailsActivity view = (CgPinDetailsActivity) item(tabs, R.id.pin_list_view, 1, R.id.item_view).get();
		assertEquals(view.getString(R.string.clipboard_howto_copy_info), ShadowToast.getTextOfLatestToast());
		assertEquals("Bank 1234 card", text(view, R.id.item_name_text, R.id.code_text, R.id.note_text));
		view.findViewById(R.id.code_text).performLongClick();
		assertEquals("1234", clip());
		close(tabs, view);
		assertEquals("", clip());
		assertEquals(view.getString(R.string.clipboard_cleared), ShadowToast.getTextOfLatestToast());

		CgPinDetailsActivity edit = (CgPinDetailsActivity) item(tabs, R.id.pin_list_view, 0, R.id.item_edit).get();
		User.type(edit, R.id.item_name_edit, "Zoo");
		User.click(edit, R.id.ok_btn);
		close(tabs, edit);
		assertEquals(List.of("Bank", "Zoo"), rows(tabs, R.id.pin_list_view, R.id.item_name));

		Activity list = tabs.getCurrentActivity();
		item(tabs, R.id.pin_list_view, 0, R.id.item_remove);
		User.answer(list, "CONFIRM_DELETE_ENTRY_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Zoo"), rows(tabs, R.id.pin_list_view, R.id.item_name));
		assertEquals(1, CgApplication.getInstance().database.getAllPinEntries2(CryptoUtil.KeyType.SECONDARY_KEY).size());
	}

	@Test
	public void accountEntriesAreCreatedViewedOpenedEditedAndRemoved() {
		tab(tabs, 1);
		create(tabs, "Mail", "joe", "secret", "mail.example.org", "work");
		create(tabs, "bank", "ann", "pw", "", "");
		assertEquals(List.of("bank ann pw", "Mail joe secret mail.example.org work"),
				rows(tabs, R.id.account_list_view, R.id.item_name, R.id.user_id, R.id.password, R.id.line3, R.id.line4));
		assertEquals("mail.example.org", stored("SELECT server FROM account WHERE itemID = 1"));

		CgAccountDetailsActivity view = (CgAccountDetailsActivity) item(tabs, R.id.account_list_view, 1, R.id.item_view).get();
		assertEquals("Mail joe secret mail.example.org work",
				text(view, R.id.item_name_text, R.id.user_id_text, R.id.password_text, R.id.server_text, R.id.note_text));
		view.findViewById(R.id.password_text).performLongClick();
		assertEquals("secret", clip());
		User.click(view, R.id.open_btn);
		Intent browser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://mail.example.org", browser.getDataString());
		close(tabs, view);

		CgAccountDetailsActivity edit = (CgAccountDetailsActivity) item(tabs, R.id.account_list_view, 1, R.id.item_edit).get();
		User.type(edit, R.id.item_name_edit, "Anna");
		User.type(edit, R.id.server_edit, "https://mail.example.org");
		User.click(edit, R.id.open_btn);
		assertEquals("https://mail.example.org", shadowOf(edit).getNextStartedActivity().getDataString());
		User.click(edit, R.id.ok_btn);
		close(tabs, edit);
		assertEquals(List.of("Anna", "bank"), rows(tabs, R.id.account_list_view, R.id.item_name));

		Activity list = tabs.getCurrentActivity();
		item(tabs, R.id.account_list_view, 1, R.id.item_remove);
		User.answer(list, "CONFIRM_DELETE_ENTRY_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Anna"), rows(tabs, R.id.account_list_view, R.id.item_name));
	}

	@Test
	public void comboListShowsBothKindsAndCreatesViewsEditsAndRemovesThem() {
		tab(tabs, 2);
		assertFalse(tabs.getCurrentActivity().isFinishing());
		create(tabs, "Door", 0, "0000", "");
		create(tabs, "alarm", 1, "joe", "pw", "", "");
		assertEquals(List.of("alarm joe pw", "Door 0000"),
				rows(tabs, R.id.combo_list_view, R.id.account_name, R.id.account_user_id, R.id.account_password, R.id.pin_name, R.id.pin_code));

		assertEquals("Door", text(item(tabs, R.id.combo_list_view, 1, R.id.item_view).get(), R.id.item_name_text));
		assertEquals("alarm", text(item(tabs, R.id.combo_list_view, 0, R.id.item_view).get(), R.id.item_name_text));

		Activity pin = item(tabs, R.id.combo_list_view, 1, R.id.item_edit).get();
		User.type(pin, R.id.item_name_edit, "Bell");
		User.click(pin, R.id.ok_btn);
		close(tabs, pin);
		Activity account = item(tabs, R.id.combo_list_view, 0, R.id.item_edit).get();
		User.type(account, R.id.item_name_edit, "Car");
		User.click(account, R.id.ok_btn);
		close(tabs, account);
		assertEquals(List.of("Bell", "Car"), rows(tabs, R.id.combo_list_view, R.id.pin_name, R.id.account_name));

		Activity list = tabs.getCurrentActivity();
		item(tabs, R.id.combo_list_view, 0, R.id.item_remove);
		User.answer(list, "CONFIRM_DELETE_PIN_ENTRY_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		item(tabs, R.id.combo_list_view, 0, R.id.item_remove);
		User.answer(list, "CONFIRM_DELETE_ACCOUNT_ENTRY_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(), rows(tabs, R.id.combo_list_view, R.id.pin_name));
		assertFalse(CgApplication.getInstance().database.hasEntries());
	}

	// ---------------------------------------------------------------- helpers

	/** Menu "create new" on the current tab, the form filled and OK; returns the form if it stays open. */
	static Activity create(CgTabListActivity tabs, String name, String... fields) {
		shadowOf((Activity) tabs).clickMenuItem(R.id.item_create_new);
		return fill(tabs, name, fields);
	}

	/** On the combo tab: "create new", type 0 PIN or 1 account chosen, then the form. */
	private static Activity create(CgTabListActivity tabs, String name, int type, String... fields) {
		shadowOf((Activity) tabs).clickMenuItem(R.id.item_create_new);
		ActivityController<CgSelectItemTypeActivity> select = open(tabs, CgSelectItemTypeActivity.class);
		User.click(select.get(), type == 0 ? R.id.pin_code_btn : R.id.account_btn);
		User.click(select.get(), R.id.ok_btn);
		close(tabs, select.get());
		return fill(tabs, name, fields);
	}

	private static Activity fill(CgTabListActivity tabs, String name, String... fields) {
		Intent started = shadowOf((Activity) tabs).peekNextStartedActivity();
		boolean pin = started.getComponent().getClassName().equals(CgPinDetailsActivity.class.getName());
		Activity form = (pin ? open(tabs, CgPinDetailsActivity.class) : open(tabs, CgAccountDetailsActivity.class)).get();
		int[] ids = pin ? new int[] {R.id.code_edit, R.id.note_edit}
				: new int[] {R.id.user_id_edit, R.id.password_edit, R.id.server_edit, R.id.note_edit};
		User.type(form, R.id.item_name_edit, name);
		for (int i = 0; i < fields.length && i < ids.length; i++) {
			User.type(form, ids[i], fields[i]);
		}
		User.click(form, R.id.ok_btn);
		if (form.isFinishing()) {
			close(tabs, form);
		}
		return form;
	}

	static void tab(CgTabListActivity tabs, int index) {
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		User.idle();
	}

	static <T extends Activity> ActivityController<T> open(CgTabListActivity tabs, Class<T> type) {
		ActivityController<T> controller = User.open(tabs, type);
		SCREENS.put(controller.get(), controller);
		return controller;
	}

	/** The screen closes (Back or its own finish) and the system hands its result to the tab that started it. */
	static void close(CgTabListActivity tabs, Activity screen) {
		if (!screen.isFinishing()) {
			screen.finish();
		}
		SCREENS.remove(screen).pause().stop().destroy();
		Object asked = ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
				"getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, screen.getIntent()));
		ReflectionHelpers.callInstanceMethod(ActivityGroup.class, tabs, "dispatchActivityResult",
				ClassParameter.from(String.class, tabs.getTabHost().getCurrentTabTag()),
				ClassParameter.from(int.class, ReflectionHelpers.getField(asked, "requestCode")),
				ClassParameter.from(int.class, shadowOf(screen).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(screen).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		SCREENS.get(tabs).pause().resume();
		User.idle();
	}

	/** Long-presses a row of the current tab's list, picks an item of the context menu, returns the screen it opens. */
	static ActivityController<Activity> item(CgTabListActivity tabs, int listId, int position, int itemId) {
		ListView listView = tabs.getCurrentActivity().findViewById(listId);
		layout(listView);
		listView.showContextMenuForChild(listView.getChildAt(position - listView.getFirstVisiblePosition()));
		User.idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		User.idle();
		Intent started = shadowOf((Activity) tabs).peekNextStartedActivity();
		if (itemId == R.id.item_remove) {
			return null;
		}
		try {
			return open(tabs, (Class<Activity>) Class.forName(started.getComponent().getClassName()));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts each row of the current tab's list shows, among the given views, space separated. */
	static List<String> rows(CgTabListActivity tabs, int listId, int... ids) {
		ListView listView = tabs.getCurrentActivity().findViewById(listId);
		layout(listView);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			texts.add(text(listView.getChildAt(i), ids));
		}
		return texts;
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
	}

	static String text(Activity screen, int... ids) {
		return text(screen.getWindow().getDecorView(), ids);
	}

	private static String text(View root, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			TextView t = root.findViewById(id);
			boolean shown = t.getVisibility() == View.VISIBLE && ((View) t.getParent()).getVisibility() == View.VISIBLE
					&& ((View) t.getParent().getParent()).getVisibility() == View.VISIBLE;
			if (shown && t.getText().length() > 0) {
				s.append(s.length() > 0 ? " " : "").append(t.getText());
			}
		}
		return s.toString();
	}

	private String clip() {
		ClipData clip = ((ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		return clip.getItemAt(0).getText().toString();
	}

	/** A stored value as the database holds it (hex), read back with the key the login read. */
	private static String stored(String sql) {
		try (Cursor c = CgApplication.getInstance().database.database.rawQuery(sql, null)) {
			c.moveToFirst();
			SecretValue value = new SecretValue();
			value.load(CryptoUtil.KeyType.SECONDARY_KEY, c.getString(0));
			assertTrue(c.getString(0).matches("[0-9A-F]{32,}"));
			return value.value;
		}
	}
}
