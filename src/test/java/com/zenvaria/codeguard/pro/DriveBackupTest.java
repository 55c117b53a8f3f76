package com.zenvaria.codeguard.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Backups on Google Drive (the stand-in's folder): copy, list and restore, trash. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
	@Rule
	public TemporaryFolder drive = new TemporaryFolder();

	private ActivityController<CgTabListActivity> tabs;

	@Before
	public void setUp() {
		System.setProperty("drive.stub.root", drive.getRoot().getPath());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tabs = User.logIn(User.start().get(), "pass1234");
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
		System.clearProperty("drive.stub.root");
	}

	@Test
	public void backupIsCopiedToTheDriveFolder() {
		addPin("Bank", "1234");
		CgBackupActivity backup = driveBackup();

		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.contains(backup.getString(R.string.file_successfully_copied_to_google_drive)));
		assertEquals(1, driveCopies().length);
	}

	@Test
	public void driveBackupsAreListedByDateAndOneRestores() {
		addPin("Bank", "1234");
		CgBackupActivity backup = driveBackup();
		addPin("Mail", "5678");
		User.click(backup, R.id.backup_btn);
		File[] copies = driveCopies();
		assertEquals(2, copies.length);
		// The first backup (Bank only) is made a day older.
		copies[0].setLastModified(copies[1].lastModified() - 86_400_000L);
		CgApplication.getInstance().database.deleteAllRows("pin");
		CgApplication.getInstance().database.deleteAllRows("item");
		addPin("Note", "0000");

		shadowOf((Activity) tabs.get()).clickMenuItem(R.id.item_restore);
		CgRestoreActivity restore = User.open(tabs.get(), CgRestoreActivity.class).get();
		User.click(restore, R.id.google_drive_btn);
		Spinner files = restore.findViewById(R.id.file_list_spinner);
		assertEquals(2, files.getCount());
		String newest = (String) files.getItemAtPosition(0), oldest = (String) files.getItemAtPosition(1);
		assertTrue(newest + " / " + oldest, !newest.equals(oldest));
		files.setSelection(1);
		((Spinner) restore.findViewById(R.id.restore_mode_spinner)).setSelection(2);
		User.click(restore, R.id.restore_btn);
		User.answer(restore, "R_ERASE_EXISTING_ENTRIES_DLG_TAG", DialogInterface.BUTTON_POSITIVE);
		User.idle();

		assertEquals(restore.getString(R.string.restore_completed_info), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Bank"), pinTitles());
	}

	private File[] driveCopies() {
		File[] copies = new File(drive.getRoot(), "CodeGuardPro").listFiles((d, n) -> n.endsWith(".bkup"));
		Arrays.sort(copies);
		return copies;
	}

	private static List<String> pinTitles() {
		List<String> titles = new ArrayList<>();
		for (PinEntry pin : CgApplication.getInstance().database.getAllPinEntries2(CryptoUtil.KeyType.SECONDARY_KEY)) {
			titles.add(pin.title.value);
		}
		return titles;
	}

	private CgBackupActivity driveBackup() {
		shadowOf((Activity) tabs.get()).clickMenuItem(R.id.item_backup);
		CgBackupActivity backup = User.open(tabs.get(), CgBackupActivity.class).get();
		((CheckBox) backup.findViewById(R.id.copy_backup_to_google_drive_cb)).setChecked(true);
		User.click(backup, R.id.backup_btn);
		return backup;
	}

	private static void addPin(String title, String code) {
		PinEntry pin = new PinEntry();
		pin.title.value = title;
		pin.code.value = code;
		CgApplication.getInstance().database.insertPinEntry(pin);
	}
}
