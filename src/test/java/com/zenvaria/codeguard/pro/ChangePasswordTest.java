/*
 * Robolectric tests of changing the login password. Through the screen, a short password or a
 * mismatched confirmation is refused, and after a change the stored entries open under the new
 * password only. Directly on KeyStoreHelper, the data key survives the change, while the old
 * password stops opening the keystore.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Change of the login password, and the keystore change it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
	@Rule
	public final TestRule tasks = User.tasksInline();

	/**
	 * Lists the rows of the PIN tab as title=code, in adapter order.
	 */
	private static List<String> pinList(CgTabListActivity tabs) {
		ListAdapter adapter = ((ListView) tabs.getCurrentActivity().findViewById(R.id.pin_list_view)).getAdapter();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			PinEntry pin = (PinEntry) adapter.getItem(i);
			shown.add(pin.title.value + "=" + pin.code.value);
		}
		return shown;
	}

	@Test
	public void changedPasswordLogsInWithEveryEntryAndTheOldOneIsRefused() {
		CgTabListActivity tabs = User.logIn(User.start().get(), "pass1234").get();
		for (String[] v : new String[][] {{"Bank card", "4711"}, {"Door", "0815"}}) {
			User.store(User.pin(v[0], v[1], ""));
		}
		shadowOf((Activity) tabs).clickMenuItem(R.id.item_change_login_password);
		CgChangeLoginPasswordActivity change = User.open(tabs.getCurrentActivity(), CgChangeLoginPasswordActivity.class).get();

		User.type(change, R.id.new_password_edit, "abc");
		User.type(change, R.id.confirm_password_edit, "abc");
		User.click(change, R.id.change_password_btn);
		// abc matches its confirmation but is refused as too short.
		assertEquals(change.getString(R.string.password_len_msg), User.dialogMessage());
		User.type(change, R.id.new_password_edit, "newpass1");
		User.type(change, R.id.confirm_password_edit, "newpass2");
		User.click(change, R.id.change_password_btn);
		// A password that is long enough but has a different confirmation is refused.
		assertEquals(change.getString(R.string.invalid_password_confirmation_warn), User.dialogMessage());
		User.type(change, R.id.confirm_password_edit, "newpass1");
		User.click(change, R.id.change_password_btn);
		assertEquals(change.getString(R.string.password_changed_info), ShadowToast.getTextOfLatestToast());
		// On success a toast is shown and the screen closes.
		assertTrue(change.isFinishing());

		// A fresh login with the new password shows both entries, so they were kept through the
		// change of key.
		CgTabListActivity again = User.logIn(User.start().get(), "newpass1").get();
		assertEquals(Arrays.asList("Bank card=4711", "Door=0815"), pinList(again));

		CgLoginPageActivity page = User.start().get();
		User.type(page, R.id.password_edit, "pass1234");
		User.click(page, R.id.login_btn);
		// The old password now fails at the login page.
		assertTrue(User.dialogMessage().startsWith(page.getString(R.string.invalid_password_msg)));
	}

	@Test
	public void keystoreChangeKeepsTheKeyUnderTheNewPasswordOnly() {
		User.logIn(User.start().get(), "pass1234");
		CgApplication app = CgApplication.getInstance();
		byte[] key = app.secretBytes.clone();
		KeyStoreHelper keys = new KeyStoreHelper();

		// changePassword refuses a wrong old password.
		assertFalse(keys.changePassword(app.seed, "wrong", "newpass1"));
		// After that refusal, the keystore still opens with the current password.
		assertTrue(keys.readKeyStore(app.seed, "pass1234", false, true, false));
		assertTrue(keys.changePassword(app.seed, "pass1234", "newpass1"));
		// After the change, the old password no longer opens the keystore and the new one does.
		assertFalse(keys.readKeyStore(app.seed, "pass1234", false, true, false));
		assertTrue(keys.readKeyStore(app.seed, "newpass1", true, true, false));
		// The key loaded with the new password is byte for byte the key from login, so data
		// encrypted before the change stays readable.
		assertArrayEquals(key, app.secretBytes);
		// Another change from the old password also fails.
		assertFalse(keys.changePassword(app.seed, "pass1234", "other"));
	}
}
