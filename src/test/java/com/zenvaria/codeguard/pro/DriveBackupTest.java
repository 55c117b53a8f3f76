/*
 * Runs the backup, restore and backup-management screens against Drive copies that appear as .bkup
 * files in the CodeGuardPro subfolder of a temporary folder. setUp passes that folder's path in
 * the drive.stub.root system property before logging in. Each test starts from the tab list
 * returned by the login and reaches the screens through its menu. It then checks toasts, dialog
 * messages, listed file names, files on disk and the PIN titles read back from the database.
 */
package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.MetadataChangeSet;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Backups on Google Drive (the stand-in's folder): copy, list and restore, trash. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
	@Rule
	public final TestRule tasks = User.tasksInline();

	@Rule
	public TemporaryFolder drive = new TemporaryFolder();

	private ActivityController<CgTabListActivity> tabs;

	@Before
	public void setUp() {
		// Set before the login so it is in place when any screen opens. tearDown clears it so a
		// folder TemporaryFolder has already deleted isn't passed to later tests in the same JVM.
		System.setProperty("drive.stub.root", drive.getRoot().getPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tabs = User.logIn(User.start().get(), "pass1234");
	}

	@After
	public void tearDown() {
		System.clearProperty("drive.stub.root");
	}

	@Test
	public void backupIsCopiedToTheDriveFolder() {
		User.store(User.pin("Bank", "1234", ""));
		CgBackupActivity backup = driveBackup();

		String toast = ShadowToast.getTextOfLatestToast();
		// Checked with contains, so text around the success string still passes; on failure the
		// whole toast is printed.
		assertTrue(toast, toast.contains(backup.getString(R.string.file_successfully_copied_to_google_drive)));
		assertEquals(1, driveCopies().length);
	}

	@Test
	public void driveBackupsAreListedByDateAndOneRestores() {
		User.store(User.pin("Bank", "1234", ""));
		CgBackupActivity backup = driveBackup();
		User.store(User.pin("Mail", "5678", ""));
		// The Drive box is still ticked from driveBackup(), so this second copy holds both Bank
		// and Mail.
		User.click(backup, R.id.backup_btn);
		File[] copies = driveCopies();
		assertEquals(2, copies.length);
		// The first backup (Bank only) is made a day older.
		copies[0].setLastModified(copies[1].lastModified() - 86_400_000L);
		// Emptying both tables and storing Note means only the restore can bring Bank back, and
		// Note must be gone if existing entries were erased.
		CgApplication.getInstance().database.deleteAllRows("pin");
		CgApplication.getInstance().database.deleteAllRows("item");
		User.store(User.pin("Note", "0000", ""));

		shadowOf((Activity) tabs.get()).clickMenuItem(R.id.item_restore);
		CgRestoreActivity restore = User.open(tabs.get(), CgRestoreActivity.class).get();
		User.click(restore, R.id.google_drive_btn);
		Spinner files = restore.findViewById(R.id.file_list_spinner);
		// Listed newest first by modification time, so position 1 is the copy aged by a day, the
		// Bank-only one.
		assertEquals(2, files.getCount());
		String newest = (String) files.getItemAtPosition(0), oldest = (String) files.getItemAtPosition(1);
		assertTrue(newest + " / " + oldest, !newest.equals(oldest));
		files.setSelection(1);
		((Spinner) restore.findViewById(R.id.restore_mode_spinner)).setSelection(2);
		User.click(restore, R.id.restore_btn);
		// The mode at spinner position 2 asks through the erase-existing-entries dialog; idle()
		// lets the restore finish before the toast is read.
		User.answer(restore, "R_ERASE_EXISTING_ENTRIES_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		User.idle();

		assertEquals(restore.getString(R.string.restore_completed_info), ShadowToast.getTextOfLatestToast());
		// Only Bank: Note was erased, and Mail was never in the older copy, so picking the newer
		// one would fail here.
		assertEquals(Arrays.asList("Bank"), pinTitles());
	}

	@Test
	public void tickedDriveBackupsMoveToTheTrashAndNoLongerList() {
		User.store(User.pin("Bank", "1234", ""));
		CgBackupActivity backup = driveBackup();
		User.click(backup, R.id.backup_btn);
		User.click(backup, R.id.backup_btn);
		File[] copies = driveCopies();
		assertEquals(3, copies.length);
		// Times are set from copies[0], and i = 0 leaves it unchanged: t, t+60000, t+120000 ms, so
		// copies[2] is the newest.
		for (int i = 0; i < 3; i++) {
			copies[i].setLastModified(copies[0].lastModified() + i * 60_000L);
		}

		User.click(backup, R.id.manage_backups_btn);
		CgBackupFileListActivity manage = User.open(backup, CgBackupFileListActivity.class).get();
		User.click(manage, R.id.google_drive_btn);
		// Newest first, so row 1 is copies[1], the one ticked below.
		assertEquals(Arrays.asList(copies[2].getName(), copies[1].getName(), copies[0].getName()), listed(manage));
		ListView list = manage.findViewById(R.id.file_list_view);
		shadowOf(list).populateItems();
		list.getChildAt(1).findViewById(R.id.file_selected).performClick();
		((Spinner) manage.findViewById(R.id.delete_mode_spinner)).setSelection(2);
		User.click(manage, R.id.delete_or_trash_btn);
		User.idle();

		assertEquals(manage.getString(R.string.no_of_backups_trashed) + " 1\n\n"
				+ manage.getString(R.string.google_drive_trash_delete_info), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(copies[2].getName(), copies[0].getName()), listed(manage));
		// The trashed copy drops out of the list, but all three files stay in the folder.
		assertEquals(3, driveCopies().length);
	}

	@Test
	public void twoDriveFoldersOfTheNameAreReportedByEveryScreen() {
		GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).a();
		client.b();
		User.idle();
		// The same call chain runs twice with a change set named CodeGuardPro, the folder
		// driveCopies() reads. Backup, restore and manage must then all report the folder-count
		// error.
		for (int i = 0; i < 2; i++) {
			Drive.f.b(client).a(client, new MetadataChangeSet.Builder().a("CodeGuardPro").a()).a();
		}
		String error = RuntimeEnvironment.getApplication().getString(R.string.error_google_drive_folder_count);

		CgBackupActivity backup = driveBackup();
		assertTrue(User.dialogMessage(), User.dialogMessage().startsWith(error));
		// Answered so the backup screen can be used again for manage_backups_btn below.
		User.answer(backup, "BR_DEFAULT_EXCEPTION_DLG_TAG", DialogInterface.BUTTON_POSITIVE);

		shadowOf((Activity) tabs.get()).clickMenuItem(R.id.item_restore);
		CgRestoreActivity restore = User.open(tabs.get(), CgRestoreActivity.class).get();
		User.click(restore, R.id.google_drive_btn);
		assertTrue(User.dialogMessage(), User.dialogMessage().startsWith(error));

		User.click(backup, R.id.manage_backups_btn);
		CgBackupFileListActivity manage = User.open(backup, CgBackupFileListActivity.class).get();
		User.click(manage, R.id.google_drive_btn);
		assertTrue(User.dialogMessage(), User.dialogMessage().startsWith(error));
		assertEquals(0, listed(manage).size());
	}

	@Test
	public void withoutADriveFolderNothingListsNothingRestoresNothingIsTrashed() {
		User.store(User.pin("Bank", "1234", ""));
		shadowOf((Activity) tabs.get()).clickMenuItem(R.id.item_restore);
		CgRestoreActivity restore = User.open(tabs.get(), CgRestoreActivity.class).get();
		// No Drive backup was made, so nothing is listed and the restore click gives the
		// no-backups warning.
		User.click(restore, R.id.google_drive_btn);
		assertEquals(0, ((Spinner) restore.findViewById(R.id.file_list_spinner)).getCount());
		User.click(restore, R.id.restore_btn);
		assertEquals(restore.getString(R.string.no_backups_warn), User.dialogMessage());
		User.answer(restore, "R_NO_BACKUPS_WARN_DLG_TAG", DialogInterface.BUTTON_POSITIVE);

		User.click(restore, R.id.manage_backups_btn);
		CgBackupFileListActivity manage = User.open(restore, CgBackupFileListActivity.class).get();
		User.click(manage, R.id.google_drive_btn);
		((Spinner) manage.findViewById(R.id.delete_mode_spinner)).setSelection(3);
		User.click(manage, R.id.delete_or_trash_btn);
		assertEquals(manage.getString(R.string.no_backup_files_trashed_info) + "\n\n"
				+ manage.getString(R.string.google_drive_trash_delete_info), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Bank"), pinTitles());
		// Neither listing nor trashing created anything in the temporary folder.
		assertEquals(0, drive.getRoot().list().length);
	}

	/**
	 * populateItems builds the rows first; without it the ListView has no children to read.
	 */
	private static List<String> listed(Activity manage) {
		ListView list = manage.findViewById(R.id.file_list_view);
		shadowOf(list).populateItems();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
		}
		return names;
	}

	/**
	 * listFiles returns null when CodeGuardPro doesn't exist, so this is only called after a Drive
	 * backup. Sorting Files compares paths, giving a repeatable name order.
	 */
	private File[] driveCopies() {
		File[] copies = new File(drive.getRoot(), "CodeGuardPro").listFiles((d, n) -> n.endsWith(".bkup"));
		Arrays.sort(copies);
		return copies;
	}

	private static List<String> pinTitles() {
		List<String> titles = new ArrayList<>();
		for (PinEntry pin : CgApplication.getInstance().database.getAllPinEntries(CryptoUtil.KeyType.SECONDARY_KEY)) {
			titles.add(pin.title.value);
		}
		return titles;
	}

	/**
	 * The tick stays on the returned screen, so later backup_btn clicks on it add more Drive
	 * copies.
	 */
	private CgBackupActivity driveBackup() {
		shadowOf((Activity) tabs.get()).clickMenuItem(R.id.item_backup);
		CgBackupActivity backup = User.open(tabs.get(), CgBackupActivity.class).get();
		((CheckBox) backup.findViewById(R.id.copy_backup_to_google_drive_cb)).setChecked(true);
		User.click(backup, R.id.backup_btn);
		return backup;
	}
}
