/*
 * Drives the export and import screens under Robolectric and checks the XML backup file they
 * share, plus the writer and parser behind it. The screen tests log in through User, press buttons
 * by id, and compare dialog messages and toasts with a string resource followed by the backup
 * file's path. They compare entries as pipe-joined field strings built by fields. The export test
 * checks the file's plain-text tags and the check and delete buttons. The import test seeds the
 * database, writes a file with ItemsXmlWriter, imports it and checks the merged result. The last
 * test runs ItemsXmlWriter and ItemsParser against each other directly.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Export to XML, import from XML, and the XML writer and parser they rest on. */
@RunWith(RobolectricTestRunner.class)
public class XmlTest {
	@Rule
	public final TestRule tasks = User.tasksInline();

	@Before
	public void setUp() {
		// Runs before every test, so each one starts with external storage reported as mounted
		// while the activities work on the backup file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Flattens a PinEntry to type|title|code|note and anything else to
	 * type|title|login|password|website|notes|securityQuestion; the cast makes any other entry
	 * type throw ClassCastException. Example: the pin with title "Bank card", code "4711" and note
	 * "new" gives "1|Bank card|4711|new", so a pin's type prints as 1 and an account's as 2, and
	 * an empty last field leaves a trailing bar.
	 */
	private static String fields(BaseEntry e) {
		if (e instanceof PinEntry) {
			PinEntry p = (PinEntry) e;
			return p.type + "|" + p.title.value + "|" + p.code.value + "|" + p.note.value;
		}
		AccountEntry a = (AccountEntry) e;
		return a.type + "|" + a.title.value + "|" + a.login.value + "|" + a.password.value + "|" + a.website.value
				+ "|" + a.notes.value + "|" + a.securityQuestion.value;
	}

	/**
	 * The path the screens are expected to use; the message assertions append its getPath().
	 */
	private static File xmlFile() {
		return new File(CgApplication.getBackupDirectory(), "CodeGuard.xml");
	}

	@Test
	public void exportWritesEveryEntryInPlainTextAndCheckAndDeleteReportIt() throws Exception {
		CgTabListActivity tabs = User.logIn(User.start().get(), "pass1234").get();
		// Per the assertions in the import test, User.account's fourth argument lands in notes and
		// is written as <server>, and its fifth lands in securityQuestion and is written as
		// <note>.
		User.store(User.pin("Bank card", "4711", "main account"),
				User.account("Mail", "joe", "s3cret", "mail.example.org", "since 2010"));
		shadowOf((Activity) tabs).clickMenuItem(R.id.item_export);
		CgExportActivity export = User.open(tabs.getCurrentActivity(), CgExportActivity.class).get();
		String path = xmlFile().getPath();

		// Before any export the check reports the file missing. Dialog messages join resource and
		// path with a colon and two newlines, while toasts use a single newline.
		User.click(export, R.id.check_xml_file_btn);
		assertEquals(export.getString(R.string.xml_file_not_found_msg) + ":\n\n" + path, User.dialogMessage());
		User.click(export, R.id.export_xml_btn);
		assertEquals(export.getString(R.string.export_success_info) + ":\n" + path, ShadowToast.getTextOfLatestToast());
		// Read back as UTF-8; each value must appear verbatim inside its tag, so the export stores
		// the entries unencrypted.
		String text = new String(Files.readAllBytes(xmlFile().toPath()), StandardCharsets.UTF_8);
		for (String part : new String[] {"<pin name=\"Bank card\">", "<code>4711</code>", "<note>main account</note>",
				"<account name=\"Mail\">", "<userid>joe</userid>", "<password>s3cret</password>",
				"<server>mail.example.org</server>", "<note>since 2010</note>"}) {
			assertTrue(part, text.contains(part));
		}

		User.click(export, R.id.check_xml_file_btn);
		assertEquals(export.getString(R.string.xml_file_found_msg) + ":\n\n" + path, User.dialogMessage());
		User.click(export, R.id.delete_xml_file_btn);
		assertEquals(export.getString(R.string.xml_file_deleted_msg) + ":\n" + path, ShadowToast.getTextOfLatestToast());
		assertFalse(xmlFile().exists());
		// A second delete finds no file and shows the not-found dialog instead of a toast.
		User.click(export, R.id.delete_xml_file_btn);
		assertEquals(export.getString(R.string.xml_file_not_found_msg) + ":\n\n" + path, User.dialogMessage());
	}

	@Test
	public void importMergesTheFileSameTitleReplacedNewOnesAdded() throws Exception {
		// The controller is kept so the tab screen can be paused while the import screen is in
		// front and resumed afterwards.
		ActivityController<CgTabListActivity> tabs = User.logIn(User.start().get(), "pass1234");
		CodeGuardDatabase database = CgApplication.getInstance().database;
		// Seeds three entries straight into the database: two pins and one account, one of each
		// sharing a title with the file written below.
		database.insertPinEntry(User.pin("Bank card", "1111", "old"));
		database.insertPinEntry(User.pin("Door", "2222", ""));
		database.insertAccountEntry(User.account("Mail", "ann", "old", "old.example.org", "old note"));
		shadowOf((Activity) tabs.get()).clickMenuItem(R.id.item_import);
		tabs.pause();
		ActivityController<CgImportActivity> importer = User.open(tabs.get().getCurrentActivity(), CgImportActivity.class);
		String path = xmlFile().getPath();

		User.click(importer.get(), R.id.import_xml_btn);
		assertEquals(importer.get().getString(R.string.xml_file_not_found_msg) + ":\n\n" + path, User.dialogMessage());
		// The file is produced by the app's own writer. It holds a changed Bank card, a new Alarm
		// pin and a Mail account with new values.
		Files.write(xmlFile().toPath(), ItemsXmlWriter.toXml(Arrays.asList(
				holder(User.pin("Bank card", "4711", "new")), holder(User.pin("Alarm", "9999", "")),
				holder(User.account("Mail", "joe", "pw", "mail.example.org", "n")))).getBytes(StandardCharsets.UTF_8));
		User.click(importer.get(), R.id.check_xml_file_btn);
		assertEquals(importer.get().getString(R.string.xml_file_found_msg) + ":\n\n" + path, User.dialogMessage());
		User.click(importer.get(), R.id.import_xml_btn);
		assertEquals(importer.get().getString(R.string.import_success_info) + ":\n" + path, ShadowToast.getTextOfLatestToast());
		User.click(importer.get(), R.id.delete_xml_file_btn);
		assertFalse(xmlFile().exists());
		// The import screen is closed and torn down, and the tab screen resumed, before its list
		// is read.
		User.click(importer.get(), R.id.cancel_btn1);
		importer.pause().stop().destroy();
		tabs.resume();
		User.idle();

		ListAdapter adapter = ((ListView) tabs.get().getCurrentActivity().findViewById(R.id.pin_list_view)).getAdapter();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			shown.add(fields((PinEntry) adapter.getItem(i)));
		}
		// Sorting removes any dependence on list order. Door is untouched, Bank card takes the
		// file's code and note, and Alarm is added, giving three pins with no duplicate title.
		shown.sort(null);
		assertEquals(Arrays.asList("1|Alarm|9999|", "1|Bank card|4711|new", "1|Door|2222|"), shown);
		List<AccountEntry> accounts = database.getAllAccountEntries(CryptoUtil.KeyType.SECONDARY_KEY);
		// Mail is replaced, not duplicated. The file's fourth and fifth account values appear as
		// notes and securityQuestion, and the website is empty.
		assertEquals(1, accounts.size());
		assertEquals("2|Mail|joe|pw||mail.example.org|n", fields(accounts.get(0)));
	}

	/**
	 * Wraps an entry in the element type the writer takes and the parser returns.
	 */
	private static EntryHolder holder(BaseEntry entry) {
		EntryHolder holder = new EntryHolder();
		holder.entry = entry;
		return holder;
	}

	@Test
	public void writerAndParserAgreeOnEveryField() {
		// Markup characters in title, password and server test escaping. The website is set
		// afterwards so a non-empty website must also survive the round trip.
		AccountEntry web = User.account("Web <shop> & co", "joe@x", "p\"w'<>&", "https://shop.example/?a=1&b=2", "Q: pet?");
		web.website.value = "CORP";
		List<EntryHolder> written = Arrays.asList(holder(web), holder(User.pin("Bank", "0042", "line1\nline2")),
				holder(User.pin("Empty", "", "")), holder(User.account("Plain", "u", "p", "", "")));
		String xml = ItemsXmlWriter.toXml(written);
		assertTrue(xml.contains("<items version=\"1\" count=\"4\">"));
		// The ampersand in the server value must come out escaped as &amp;.
		assertTrue(xml.contains("<server>https://shop.example/?a=1&amp;b=2</server>"));

		ItemsParser parser = new ItemsParser();
		List<EntryHolder> read = parser.parse(xml);
		List<String> expected = new ArrayList<>();
		// The parser returns pins before accounts, each group in written order. The pins are
		// written at indexes 1 and 2 and the accounts at 0 and 3, hence the order 1, 2, 0, 3.
		for (int i : new int[] {1, 2, 0, 3}) {
			expected.add(fields(written.get(i).entry));
		}
		List<String> actual = new ArrayList<>();
		for (EntryHolder h : read) {
			actual.add(fields(h.entry));
		}
		assertEquals(expected, actual);
		assertEquals("1", parser.version);
		assertEquals(4, parser.itemCount.intValue());

		// a missing child stays empty rather than taking the previous entry's value; each parse gives a new list
		List<EntryHolder> again = parser.parse("<items><pins><pin name=\"A\"><code>1</code><note>x</note></pin>"
				+ "<pin name=\"B\"/></pins><accounts><account name=\"C\"><server>s</server></account>"
				+ "<account name=\"D\"/></accounts></items>");
		assertEquals(4, read.size());
		assertEquals("1|B||", fields(again.get(1).entry));
		// C's only child is <server>, which fills the notes slot.
		assertEquals("2|C||||s|", fields(again.get(2).entry));
		assertEquals("2|D|||||", fields(again.get(3).entry));
		// This input has no count attribute, so itemCount reads 0 instead of keeping the 4 from
		// the first parse.
		assertEquals(0, parser.itemCount.intValue());
	}
}
