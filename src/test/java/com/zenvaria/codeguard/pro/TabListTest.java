/*
 * Tests the tab list and CgAppPreferencesActivity through the default shared preferences, which
 * the app reads when it starts. Values are written straight into the store or chosen through the
 * preferences screen, and their effect is then seen on the tab list, its current tab and its rows.
 * Log in, opening and reading rows go through EntriesTest's helpers.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The tab list and the preferences that it and the lists follow. */
@RunWith(RobolectricTestRunner.class)
public class TabListTest {
	@Rule
	public final TestRule tasks = User.tasksInline();

	/**
	 * This is the same store the app reads, so values committed before User.start() take effect on
	 * that start.
	 */
	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void tabListOpensOnTheStartupTabAndHandsTheMenuToTheCurrentTab() {
		// "2" picks the third tab, All, whose screen is CgComboListActivity.
		prefs.edit().putString("PREF_STARTUP_TAB_LIST", "2").commit();
		CgTabListActivity tabs = EntriesTest.logIn(User.start().get());

		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			labels.add(((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		assertEquals(List.of("PIN codes", "Accounts", "All"), labels);
		assertTrue(tabs.getCurrentActivity() instanceof CgComboListActivity);
		assertFalse(tabs.getCurrentActivity().isFinishing());
		assertNotNull(tabs.searchView);

		// Create new opens a different screen on each tab: PIN details, account details, and a
		// type picker on All.
		Class<?>[] opens = {CgPinDetailsActivity.class, CgAccountDetailsActivity.class, CgSelectItemTypeActivity.class};
		for (int i = 0; i < 3; i++) {
			EntriesTest.tab(i);
			shadowOf((Activity) tabs).clickMenuItem(R.id.item_create_new);
			assertEquals(opens[i].getName(), shadowOf((Activity) tabs).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void preferencesChangeTheStartupTabAndTheListTextSize() {
		CgTabListActivity tabs = EntriesTest.logIn(User.start().get());
		EntriesTest.create("Bank", "1234", "");
		// A fresh install lists rows at 15 sp.
		assertEquals(sp(15), rowTextSize(tabs), 0.01);

		shadowOf((Activity) tabs).clickMenuItem(R.id.item_app_preferences);
		CgAppPreferencesActivity settings = EntriesTest.open(CgAppPreferencesActivity.class);
		ListView items = settings.getListView();
		assertEquals(2, items.getAdapter().getCount());
		// Picking choice 2 for each setting sets the startup tab to All and the row text to 16 sp.
		choose(items, 0, 2);
		choose(items, 1, 2);
		EntriesTest.close(settings);
		assertEquals(sp(16), rowTextSize(tabs), 0.01);

		// A new login then opens on All and lists the stored entry there.
		CgTabListActivity again = EntriesTest.logIn(User.start().get());
		assertTrue(again.getCurrentActivity() instanceof CgComboListActivity);
		assertEquals(List.of("Bank"), EntriesTest.rows(R.id.combo_list_view, R.id.pin_name));
	}

	@Test
	public void storedPreferencesAreClampedAndTheOldStartupTabIsMigrated() {
		TextView text = new TextView(RuntimeEnvironment.getApplication());
		// Out-of-range stored values fall back: "3" gives tab 0, and "20" gives text at 15 sp.
		prefs.edit().putString("PREF_STARTUP_TAB_LIST", "3").putString("PREF_LIST_TEXT_SIZE", "20").commit();
		assertEquals(0, CgAppPreferencesActivity.getStartupTab(RuntimeEnvironment.getApplication()));
		CgAppPreferencesActivity.applyListTextSize(text);
		assertEquals(sp(15), text.getTextSize(), 0.01);

		// The former int key becomes the list key, clamped; the other settings are kept.
		prefs.edit().putInt("PREF_STARTUP_TAB", 2).commit();
		// The old key is moved over when the preferences screen is created.
		Robolectric.buildActivity(CgAppPreferencesActivity.class).setup();
		assertEquals(2, CgAppPreferencesActivity.getStartupTab(RuntimeEnvironment.getApplication()));
		assertFalse(prefs.contains("PREF_STARTUP_TAB"));
		assertEquals("20", prefs.getString("PREF_LIST_TEXT_SIZE", null));
	}

	/** Taps a setting, then a choice of its list. */
	private static void choose(ListView items, int setting, int choice) {
		// Measuring and laying out at a fixed size makes the ListView create its rows, so
		// getChildAt finds them.
		items.measure(0, 0);
		items.layout(0, 0, 480, 800);
		items.performItemClick(items.getChildAt(setting), setting, setting);
		User.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
		User.idle();
	}

	private static float rowTextSize(CgTabListActivity tabs) {
		EntriesTest.rows(R.id.pin_list_view, R.id.item_name);
		ListView list = tabs.getCurrentActivity().findViewById(R.id.pin_list_view);
		return ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getTextSize();
	}

	private static float sp(int size) {
		// The sp value is converted with the test display's density and font scale, the same way a
		// TextView converts an sp size.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
	}
}
