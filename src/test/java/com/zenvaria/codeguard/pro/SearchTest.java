/*
 * Tests search after logging in with five entries, three of whose titles contain "bank". Search is
 * reached in three ways: through the tab list's SearchView, which starts CgSearchResultsActivity;
 * through the suggestion rows that the SearchView fetches from CgSearchProvider; and through
 * CgSearchProvider.getMatchedEntries called directly. Result rows are compared as the visible
 * texts of each row joined by spaces, so "Bankmail bob pw9" is title, login and password. The
 * @Before login runs for every test, including those that build activities on their own.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Search from the tab list's search box, the results screen and the suggestion provider. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Rule
	public final TestRule tasks = User.tasksInline();

	private ActivityController<CgTabListActivity> tabs;

	@Before
	public void logInWithEntries() {
		tabs = User.logIn(User.start().get(), "pass1234");
		// "Door" and "Shop" never match "bank"; the other three do, two by their start and one by
		// containing it.
		User.store(User.pin("Door", "1111", ""));
		User.store(User.pin("My bank", "2222", ""));
		User.store(User.account("Shop", "ann", "secret", "", ""));
		User.store(User.account("Bankmail", "bob", "pw9", "", ""));
		User.store(User.pin("Bank card", "3333", ""));
	}

	@Test
	public void searchBoxListsStartsThenContainsAndResultsViewEditRemove() {
		((ShadowActivity) Shadow.extract(tabs.get())).clickMenuItem(R.id.item_search);
		// Submitting sends the search intent, which User.open turns into the results screen.
		searchBox().setQuery("bank", true);
		CgSearchResultsActivity results = User.open(tabs.get(), CgSearchResultsActivity.class).get();

		// Titles that start with "bank" come first, then titles that only contain it: Bank card
		// and Bankmail start with it, My bank contains it.
		assertEquals(List.of("Bank card 3333", "Bankmail bob pw9", "My bank 2222"), shown(results));

		contextMenu(results, 1, 0); // View on Bankmail
		CgAccountDetailsActivity account = User.open(results, CgAccountDetailsActivity.class).get();
		assertEquals("Bankmail", text(account, R.id.item_name_text));
		assertEquals("bob", text(account, R.id.user_id_text));

		contextMenu(results, 0, 1); // Edit on Bank card
		// The edit intent is kept so that the details screen's result can be returned under the
		// same request.
		Intent edit = shadowOf(results).peekNextStartedActivity();
		CgPinDetailsActivity pin = User.open(results, CgPinDetailsActivity.class).get();
		assertEquals("Bank card", text(pin, R.id.item_name_edit));
		User.type(pin, R.id.item_name_edit, "Old bank card");
		User.click(pin, R.id.ok_btn);
		assertTrue(pin.isFinishing());
		// After the rename, "Old bank card" only contains "bank", so it moves from the starts-with
		// group to the contains group.
		shadowOf(results).receiveResult(edit, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		User.idle();
		assertEquals(List.of("Bankmail bob pw9", "My bank 2222", "Old bank card 3333"), shown(results));

		contextMenu(results, 0, 2); // Remove Bankmail
		// Confirming deletes Bankmail from the database as well as from the list.
		User.answer(results, "CONFIRM_DELETE_ACCOUNT_ENTRY_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("My bank 2222", "Old bank card 3333"), shown(results));
		// Five stored entries minus one removed leaves four in the database, of both kinds.
		assertEquals(4, CgApplication.getInstance().database.getAllComboEntries(CryptoUtil.KeyType.SECONDARY_KEY).size());
	}

	@Test
	public void suggestionsAnswerTheSearchBoxAndAChosenOneOpensTheResultsAtItsEntry() {
		// The device shows the window; the host leaves it hidden, and SearchView asks for suggestions only when shown.
		ReflectionHelpers.callInstanceMethod(tabs.get().getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		((ShadowActivity) Shadow.extract(tabs.get())).getOptionsMenu().findItem(R.id.item_search).expandActionView();
		User.idle();
		// Without submitting, the text only fills the field, so SearchView asks the provider for
		// suggestions instead of starting a search.
		searchBox().setQuery("bank", false);
		AutoCompleteTextView field = find(searchBox());
		// The wait lasts at most 300 rounds of 10 ms, about 3 s, and idles the main looper so that
		// the filter's result can reach the adapter.
		for (int i = 0; i < 300 && field.getAdapter().getCount() < 3; i++) { // the query runs on SearchView's filter thread
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			SystemClock.sleep(10);
		}
		Cursor rows = ((CursorAdapter) field.getAdapter()).getCursor();
		// The icon column holds android.resource URIs; stripping this prefix leaves the drawable's
		// name.
		String icons = "android.resource://" + tabs.get().getPackageName() + "/drawable/";
		List<String> got = new ArrayList<>();
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
			got.add(column(rows, SearchManager.SUGGEST_COLUMN_ICON_1).replace(icons, "") + " "
					+ column(rows, SearchManager.SUGGEST_COLUMN_TEXT_1) + " " + column(rows, SearchManager.SUGGEST_COLUMN_TEXT_2));
		}
		// Suggestions follow the same order as the results and carry an icon for each entry type.
		assertEquals(List.of("pin_grey Bank card 3333", "account_grey Bankmail bob pw9", "pin_grey My bank 2222"), got);

		field.getOnItemClickListener().onItemClick(null, null, 2, 0); // the user picks "My bank"
		CgSearchResultsActivity results = User.open(tabs.get(), CgSearchResultsActivity.class).get();
		assertEquals(List.of("Bank card 3333", "Bankmail bob pw9", "My bank 2222"), shown(results));
		// The results screen selects the chosen entry's row, position 2.
		assertEquals(2, ((ListView) results.findViewById(R.id.combo_list_view)).getSelectedItemPosition());
	}

	@Test
	public void matchingRules() {
		ArrayList<ComboEntry> all = new ArrayList<>();
		for (String title : new String[] {"Abank", "bank", "BANKX", "Other", "xbank"}) {
			ComboEntry entry = new ComboEntry();
			entry.setPin(title, 0, 1, 0, "");
			all.add(entry);
		}
		// Case and blanks of the query do not count; starts-with first, then contains, each once.
		assertEquals(List.of("bank", "BANKX", "Abank", "xbank"), titles(CgSearchProvider.getMatchedEntries(all, "  Bank ")));
		// "kx" occurs only inside BANKX.
		assertEquals(List.of("BANKX"), titles(CgSearchProvider.getMatchedEntries(all, "kx")));
		assertEquals(List.of(), titles(CgSearchProvider.getMatchedEntries(all, "zz")));
		// An empty query matches all 5 entries, while null gives null rather than an empty list.
		assertEquals(5, CgSearchProvider.getMatchedEntries(all, "").size());
		assertNull(CgSearchProvider.getMatchedEntries(all, null));

		// Nothing found: the results screen says so.
		CgSearchResultsActivity none = Robolectric.buildActivity(CgSearchResultsActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zz")).setup().get();
		User.idle();
		assertTrue(User.shown(none, R.id.list_empty));
		assertEquals(List.of(), shown(none));

		// The provider answers only suggestion queries.
		Context app = RuntimeEnvironment.getApplication();
		// A suggestion URI with a non-matching query gives a cursor with 0 rows, while any other
		// path throws.
		assertEquals(0, app.getContentResolver().query(Uri.parse("content://com.zenvaria.codeguard.pro.CgSearchProvider/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/zz"), null, null, null, null).getCount());
		assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().query(
				Uri.parse("content://com.zenvaria.codeguard.pro.CgSearchProvider/entry/1"), null, null, null, null));
	}

	@Test
	public void resultsLeftWhileTheSearchRunsCloseItsProgressDialog() {
		// This executor drops every task, so the search never ends and its progress dialog stays
		// up.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ActivityController<CgSearchResultsActivity> results = Robolectric.buildActivity(CgSearchResultsActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bank")).setup();
		Dialog searching = ShadowDialog.getLatestDialog();
		assertTrue(searching.isShowing());
		// Destroying the screen while the task is still pending dismisses the dialog.
		results.pause().stop().destroy();
		assertFalse(searching.isShowing());
	}

	private static List<String> titles(List<ComboEntry> entries) {
		List<String> titles = new ArrayList<>();
		for (ComboEntry entry : entries) {
			titles.add(entry.title.value);
		}
		return titles;
	}

	private SearchView searchBox() {
		return (SearchView) ((ShadowActivity) Shadow.extract(tabs.get())).getOptionsMenu().findItem(R.id.item_search).getActionView();
	}

	/**
	 * Depth-first search that returns the first AutoCompleteTextView, here the text field inside
	 * the SearchView; it returns null if there is none.
	 */
	private static AutoCompleteTextView find(View view) {
		if (view instanceof AutoCompleteTextView) {
			return (AutoCompleteTextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AutoCompleteTextView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String column(Cursor rows, String name) {
		return rows.getString(rows.getColumnIndexOrThrow(name));
	}

	/** Long press on a row, then the context menu item at the given place. */
	private static void contextMenu(Activity activity, int row, int item) {
		ListView list = activity.findViewById(R.id.combo_list_view);
		// Robolectric shows the context menu as an AlertDialog, so the item is clicked by its
		// index in that dialog.
		list.showContextMenuForChild(list.getChildAt(row));
		User.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		User.idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> shown(CgSearchResultsActivity results) {
		ListView list = results.findViewById(R.id.combo_list_view);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)).trim());
		}
		return rows;
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			// Each shown text gets a trailing space; shown() trims the last one away.
			return view.isShown() ? ((TextView) view).getText() + " " : "";
		}
		String all = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all += texts(((ViewGroup) view).getChildAt(i));
			}
		}
		return all;
	}
}
