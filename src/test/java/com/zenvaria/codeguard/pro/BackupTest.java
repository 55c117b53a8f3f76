/*
 * Robolectric tests that drive the backup, restore and manage-backups screens through a logged-in
 * tab activity, and that check the byte layout of the backup file directly. setUp logs in with
 * login1 and stores bank, card and shop, so every test starts from those three entries. The tasks
 * rule runs background work inline. The format tests close the live database, call DriveBackupBase
 * directly, then flip single bytes to check that each section of the file is verified. The helpers
 * print entries as title=value strings and decode the XOR-masked 2-byte fields.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Backup, restore and manage backups on the device, and the backup file format. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	@Rule
	public final TestRule tasks = User.tasksInline();

	/**
	 * Key type passed to every database read and every backup read in these tests.
	 */
	private static final int KEY = CryptoUtil.KeyType.SECONDARY_KEY;
	private ActivityController<CgTabListActivity> tabsController;
	private CgTabListActivity tabs;
	/**
	 * The backup directory; files here are the device backups that the restore and manage screens
	 * list.
	 */
	private final File dir = new File(CgApplication.getBackupDirectory());

	@Before
	public void setUp() {
		// Storage must report as mounted, or the backup screen shows no writable card, as the
		// storage test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tabsController = User.logIn(User.start().get(), "login1");
		tabs = tabsController.get();
		User.store(User.pin("bank", "1234", ""));
		User.store(User.pin("card", "1111", ""));
		User.store(User.account("shop", "me", "pw", "", ""));
	}

	@Test
	public void backupWritesTheEncryptedFileUnderItsTimestampAndShowsItsDate() throws Exception {
		CgBackupActivity backup = backup();

		String[] names = dir.list();
		assertEquals(1, names.length);
		// Name pattern: eight date digits, six time digits and a four-digit suffix, for example
		// 20260112_120000_0001.bkup.
		assertTrue(names[0], names[0].matches("\\d{8}_\\d{6}_0001\\.bkup"));
		// The date in the toast is the file's modification time, put through the device's date and
		// time formats.
		Date date = new Date(new File(dir, names[0]).lastModified());
		assertEquals(backup.getString(R.string.backup_completed_info) + "\n"
				+ android.text.format.DateFormat.getDateFormat(backup).format(date) + " "
				+ android.text.format.DateFormat.getTimeFormat(backup).format(date), ShadowToast.getTextOfLatestToast());
		// the backup was read back into the temp database, equal to the live one, which is open again
		assertArrayEquals(bytes(DriveBackupBase.getDatabasePath()), bytes(DriveBackupBase.getTempDbPath()));
		// A backup leaves the live entries unchanged.
		assertEquals("bank=1234 card=1111 shop=pw", entries());
	}

	@Test
	public void restoreFromTheDeviceMergesAsTheModeSaysWithTheBackupsPassword() {
		backup();
		// Index 1 is card. After the backup, card is deleted, bank is changed, mail is added and
		// shop's password is changed, so each restore mode gives a different result.
		db().deletePinByPk(KEY, db().getAllPinEntries(KEY).get(1).pk);
		PinEntry bank = db().getAllPinEntries(KEY).get(0);
		bank.code.value = "9999";
		assertTrue(db().updatePinEntry(bank));
		User.store(User.pin("mail", "5555", ""));
		AccountEntry shop = db().getAllAccountEntries(KEY).get(0);
		shop.password.value = "new";
		assertTrue(db().updateAccountEntry(shop));
		CgRestoreActivity restore = menu(R.id.item_restore, CgRestoreActivity.class);
		Spinner files = restore.findViewById(R.id.file_list_spinner);
		// The one backup made above is the only file offered.
		assertEquals(1, files.getCount());

		// the backup password left empty: the login password, which the backup was made with
		restore(restore, 1, "", "R_KEEP_EXISTING_ENTRIES_DLG_TAG");
		assertEquals(restore.getString(R.string.restore_completed_info), ShadowToast.getTextOfLatestToast());
		// Mode 1 keeps existing entries: card comes back from the backup, while the local values
		// of bank, mail and shop stay.
		assertEquals("bank=9999 card=1111 mail=5555 shop=new", entries());
		// Mode 0 replaces: the backup's bank and shop values overwrite the local ones, and mail,
		// which the backup lacks, stays.
		restore(restore, 0, "", "R_REPLACE_EXISTING_ENTRIES_DLG_TAG");
		assertEquals("bank=1234 card=1111 mail=5555 shop=pw", entries());

		// after a change of the login password, the backup needs the password it was made with
		CgChangeLoginPasswordActivity change = menu(R.id.item_change_login_password, CgChangeLoginPasswordActivity.class);
		User.type(change, R.id.new_password_edit, "login2");
		User.type(change, R.id.confirm_password_edit, "login2");
		User.click(change, R.id.change_password_btn);
		// Cleared so the next check can show that no success toast followed the refused restore.
		ShadowToast.reset();
		// Mode 2 erases the existing entries; with an empty password the new login password login2
		// is tried and refused.
		restore(restore, 2, "", "R_ERASE_EXISTING_ENTRIES_DLG_TAG");
		assertEquals(restore.getString(R.string.invalid_backup_file_password_warn) + "\n\n(Invalid password)", User.dialogMessage());
		assertEquals(0, ShadowToast.shownToastCount());
		// A refused restore leaves every entry as it was, mail included.
		assertEquals("bank=1234 card=1111 mail=5555 shop=pw", entries());
		restore(restore, 2, "login1", "R_ERASE_EXISTING_ENTRIES_DLG_TAG");
		assertEquals(restore.getString(R.string.restore_completed_info), ShadowToast.getTextOfLatestToast());
		// With the password the backup was made with, erase mode leaves only the backup's three
		// entries, and mail is gone.
		assertEquals("bank=1234 card=1111 shop=pw", entries());

		// back on the PIN tab (loaded empty at login), the list shows the restored entries
		tabsController.pause().resume();
		User.idle();
		ListView pins = tabs.getCurrentActivity().findViewById(R.id.pin_list_view);
		assertEquals(2, pins.getCount());
		// Position 1 is card, so the list order is bank, then card.
		assertEquals("card", ((PinEntry) pins.getItemAtPosition(1)).title.value);
	}

	@Test
	public void manageBackupsListsNewestFirstAndDeletesAsTheModeSays() throws Exception {
		dir.mkdirs();
		// Twelve empty backup files, one for each day from 01 to 12, all with the same time.
		for (int day = 1; day <= 12; day++) {
			assertTrue(new File(dir, String.format("202601%02d_120000_0001.bkup", day)).createNewFile());
		}
		// A file that is not a backup, which must not be listed.
		assertTrue(new File(dir, "CodeGuard.xml").createNewFile());
		CgRestoreActivity restore = menu(R.id.item_restore, CgRestoreActivity.class);
		User.click(restore, R.id.manage_backups_btn);
		CgBackupFileListActivity manage = User.open(restore, CgBackupFileListActivity.class).get();
		ListView list = manage.findViewById(R.id.file_list_view);
		assertEquals(manage.getString(R.string.local_device_backups), ((TextView) manage.findViewById(R.id.file_list_header)).getText().toString());
		// Newest first: day 12 heads the list and day 01 ends it, and the xml file is not among
		// the 12 rows.
		assertEquals("20260112_120000_0001.bkup", rowName(list, 0));
		assertEquals("20260111_120000_0001.bkup", rowName(list, 1));
		assertEquals(12, list.getCount());
		// The last row is read through the adapter, which builds the row whether or not the list
		// has laid it out.
		assertEquals("20260101_120000_0001.bkup", ((TextView) list.getAdapter().getView(11, null, list)
				.findViewById(R.id.file_name)).getText().toString());

		// Each mode is read off the days that remain. Mode 1 removed the two oldest files, days 01
		// and 02.
		delete(manage, 1);
		assertEquals(manage.getString(R.string.no_of_backups_deleted) + " 2", ShadowToast.getTextOfLatestToast());
		assertEquals("03 04 05 06 07 08 09 10 11 12", days());
		// Mode 0 removes five more, days 03 to 07, which leaves the five newest.
		delete(manage, 0);
		assertEquals(manage.getString(R.string.no_of_backups_deleted) + " 5", ShadowToast.getTextOfLatestToast());
		assertEquals("08 09 10 11 12", days());
		// Ticks row 1, which is day 11 in the newest-first list, for mode 2, which deletes only
		// the selected files.
		list.getChildAt(1).findViewById(R.id.file_selected).performClick();
		delete(manage, 2);
		assertEquals(manage.getString(R.string.no_of_backups_deleted) + " 1", ShadowToast.getTextOfLatestToast());
		assertEquals("08 09 10 12", days());
		// Mode 3 deletes every remaining backup, four of them here.
		delete(manage, 3);
		assertEquals(manage.getString(R.string.no_of_backups_deleted) + " 4", ShadowToast.getTextOfLatestToast());
		assertEquals("", days());
		assertEquals(0, list.getCount());
		// With nothing left, the same mode reports that no files were deleted instead of a count
		// of 0.
		delete(manage, 3);
		assertEquals(manage.getString(R.string.no_backup_files_deleted_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutBackupsOrStorageNothingIsRestoredOrWritten() {
		CgRestoreActivity restore = menu(R.id.item_restore, CgRestoreActivity.class);
		// With no backup file, pressing restore only warns, and the entries stay.
		User.click(restore, R.id.restore_btn);
		assertEquals(restore.getString(R.string.no_backups_warn), User.dialogMessage());
		assertEquals("bank=1234 card=1111 shop=pw", entries());

		CgBackupActivity backup = menu(R.id.item_backup, CgBackupActivity.class);
		assertTrue(User.shown(backup, R.id.sdcard_writable));
		// Storage is checked again when backup is pressed: once storage is removed the screen
		// switches to the not-present view and writes no file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		User.click(backup, R.id.backup_btn);
		assertTrue(User.shown(backup, R.id.sdcard_not_present));
		assertFalse(User.shown(backup, R.id.sdcard_writable));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void backupFileLayoutIsWrittenAndReadBack() throws Exception {
		db().close();
		// The file is written at getBackupFilePath without any screen, and at the end it is read
		// back into the temp database.
		DriveBackupBase.createBackupFile();
		byte[] file = bytes(DriveBackupBase.getBackupFilePath());
		byte[] live = bytes(DriveBackupBase.getDatabasePath());
		// The keystore is stored masked, so the masked bytes are compared with a fresh read of it.
		byte[] keystore = new KeyStoreManager().readKeyStore();
		// keystore section: leader, length, keystore bytes XOR 0xA5
		assertArrayEquals(new byte[] {-1, -1, -1, -1, 0x30, 0x31}, Arrays.copyOf(file, 6));
		// Bytes 6 and 7 hold the keystore length as one masked big-endian word; the keystore
		// itself starts at byte 8.
		assertEquals(keystore.length, word(file, 6));
		for (int i = 0; i < keystore.length; i++) {
			assertEquals(keystore[i], (byte) (file[8 + i] ^ 0xA5));
		}
		// header: one length byte, the encrypted 36 bytes
		int pos = 8 + keystore.length;
		// The length byte reads 48, because 36 header bytes fill three 16-byte AES blocks.
		assertEquals(48, (file[pos] ^ 0xA5) & 0xFF);
		// The encrypted header spans pos+1 up to pos+49 and is decrypted with the same key type
		// that the reads use.
		byte[] header = CryptoUtil.aesDecrypt(CryptoUtil.keyFor(KEY), Arrays.copyOfRange(file, pos + 1, pos + 49));
		assertEquals("5dA901", new String(header, 0, 6));
		// Bytes 6 to 21 of the plain header are the 16-character device id.
		assertEquals(CgApplication.getInstance().getAndroidDeviceId(), new String(header, 6, 16));
		// one block of 1040 encrypted bytes per 1024 database bytes, end marker, checksum
		pos += 49;
		// Every 1024 database bytes become a 2-byte length followed by 1040 encrypted bytes, that
		// is 1024 + 16. Only full blocks are walked, and the final length check shows that no
		// partial block follows.
		for (int block = 0; block < live.length / 1024; block++, pos += 2 + 1040) {
			assertEquals(1040, word(file, pos));
		}
		// A zero length marks the end of the blocks.
		assertEquals(0, word(file, pos));
		int sum = 0;
		for (byte b : live) {
			// The checksum is the 16-bit sum of the signed database bytes; for example, bytes 0x01
			// and 0xFF sum to 0x0000, because 0xFF counts as -1.
			sum = (sum + b) & 0xFFFF;
		}
		assertEquals(sum, word(file, pos + 2));
		// Nothing follows the checksum.
		assertEquals(file.length, pos + 4);

		// The reader must rebuild the live database byte for byte.
		DriveBackupBase.readBackupToTempDb(KEY, DriveBackupBase.getBackupFilePath(), null, null);
		assertArrayEquals(live, bytes(DriveBackupBase.getTempDbPath()));
	}

	@Test
	public void damagedBackupOrWrongKeyIsRefused() throws Exception {
		db().close();
		DriveBackupBase.createBackupFile();
		String path = DriveBackupBase.getBackupFilePath();
		byte[] good = bytes(path);
		// End of the keystore section: the 8 leader and length bytes plus the keystore length.
		int keystoreEnd = 8 + word(good, 6);

		// Each case flips one byte with XOR 0x5A and checks the error code. A byte 1030 bytes into
		// the first block's ciphertext gives a checksum error, not a password error.
		assertRefused(good, keystoreEnd + 49 + 2 + 1030, KEY, BackupException.ErrorCode.INCORRECT_CHECKSUM);
		// The last byte lies in the checksum word itself.
		assertRefused(good, good.length - 1, KEY, BackupException.ErrorCode.INCORRECT_CHECKSUM);
		// Byte 4 lies in the leader.
		assertRefused(good, 4, KEY, BackupException.ErrorCode.INVALID_KEYSTORE_LEADER);
		// A byte inside the encrypted header is reported as a wrong password.
		assertRefused(good, keystoreEnd + 10, KEY, BackupException.ErrorCode.INVALID_PASSWORD);
		// Cutting off the last three bytes leaves a short length or checksum field, and no byte is
		// flipped (changed is -1).
		assertRefused(Arrays.copyOf(good, good.length - 3), -1, KEY, BackupException.ErrorCode.INVALID_LENGTH_FIELD_LENGTH);
		// the data key of the backup's keystore is reached only with the password it was made with
		CgApplication.getInstance().setToken("wrong1");
		// With a wrong login token, the tertiary-key read cannot open the backup's keystore.
		assertRefused(good, -1, CryptoUtil.KeyType.TERTIARY_KEY, BackupException.ErrorCode.INVALID_PASSWORD);
		CgApplication.getInstance().setToken("login1");
		// With the right token the read succeeds, and afterwards secretBytes and tokenBytes hold
		// the same bytes.
		DriveBackupBase.readBackupToTempDb(CryptoUtil.KeyType.TERTIARY_KEY, path, null, null);
		assertArrayEquals(CgApplication.getInstance().secretBytes, CgApplication.getInstance().tokenBytes);
		// a key other than the one it was written with
		CgApplication.getInstance().secretBytes = CryptoUtil.generateKey().getEncoded();
		assertRefused(good, -1, KEY, BackupException.ErrorCode.INVALID_PASSWORD);
	}

	/**
	 * Writes a copy of good over the backup path, with byte changed flipped unless changed is
	 * negative, and expects the read to fail with exactly that code; on a mismatch the exception's
	 * message is shown.
	 */
	private static void assertRefused(byte[] good, int changed, int key, BackupException.ErrorCode code) throws Exception {
		byte[] damaged = good.clone();
		if (changed >= 0) {
			damaged[changed] ^= 0x5A;
		}
		Files.write(new File(DriveBackupBase.getBackupFilePath()).toPath(), damaged);
		try {
			DriveBackupBase.readBackupToTempDb(key, DriveBackupBase.getBackupFilePath(), null, null);
			// An AssertionError is not a BackupException, so the catch below does not swallow a
			// file that was accepted.
			throw new AssertionError("accepted, expected " + code);
		} catch (BackupException e) {
			assertEquals(e.getMessage(), code, e.errorInfo.code);
		}
	}

	/**
	 * Presses backup on the backup screen; afterwards the file at getBackupFilePath must be gone,
	 * and only the timestamped copy in the directory stays.
	 */
	private CgBackupActivity backup() {
		CgBackupActivity backup = menu(R.id.item_backup, CgBackupActivity.class);
		User.click(backup, R.id.backup_btn);
		assertFalse(new File(DriveBackupBase.getBackupFilePath()).exists());
		return backup;
	}

	/**
	 * mode is the spinner position, and the confirm dialog found by tag is answered with the
	 * positive button.
	 */
	private static void restore(CgRestoreActivity restore, int mode, String password, String tag) {
		((Spinner) restore.findViewById(R.id.restore_mode_spinner)).setSelection(mode);
		User.type(restore, R.id.backup_file_password_edit, password);
		User.click(restore, R.id.restore_btn);
		User.answer(restore, tag, DialogInterface.BUTTON_POSITIVE);
	}

	private static void delete(CgBackupFileListActivity manage, int mode) {
		((Spinner) manage.findViewById(R.id.delete_mode_spinner)).setSelection(mode);
		User.click(manage, R.id.delete_or_trash_btn);
	}

	/**
	 * Opens a screen from the tabs' options menu, idles the main looper, and returns the activity
	 * that was started.
	 */
	private <T extends Activity> T menu(int item, Class<T> type) {
		shadowOf((Activity) tabs).clickMenuItem(item);
		User.idle();
		return User.open(tabs, type).get();
	}

	private static String rowName(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.file_name)).getText().toString();
	}

	/**
	 * Returns the days of the remaining backups as two-digit strings in ascending order, for
	 * example 08 09 10 12; characters 6 to 8 of a name are the day of its yyyyMMdd prefix.
	 */
	private String days() {
		StringBuilder sb = new StringBuilder();
		String[] names = dir.list((d, name) -> name.endsWith(".bkup"));
		Arrays.sort(names);
		for (String name : names) {
			sb.append(' ').append(name, 6, 8);
		}
		return sb.toString().trim();
	}

	private static CodeGuardDatabase db() {
		return CgApplication.getInstance().database;
	}

	/**
	 * Entries of type 1 show their code and all others their password, giving for example
	 * bank=1234 shop=pw.
	 */
	private static String entries() {
		StringBuilder sb = new StringBuilder();
		for (ComboEntry e : db().getAllComboEntries(KEY)) {
			sb.append(' ').append(e.title.value).append('=').append(e.type == 1 ? e.code : e.password);
		}
		return sb.toString().trim();
	}

	private static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** A 2-byte length or checksum field: big-endian, each byte XOR 0xA5. */
	private static int word(byte[] b, int at) {
		// For example, the bytes 0xA5 0xA4 decode to 0x0001.
		return (((b[at] ^ 0xA5) & 0xFF) << 8) | ((b[at + 1] ^ 0xA5) & 0xFF);
	}
}
