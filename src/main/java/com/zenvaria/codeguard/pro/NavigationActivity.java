/*
 * Base activity that protects its window through CgApplication.setSecureWindow in onCreate and
 * offers helpers that each start one other screen of the app.
 */
package com.zenvaria.codeguard.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class NavigationActivity extends Activity {
	/**
	 * The passed activity only supplies the Intent's context; this activity is the one that starts
	 * it.
	 */
	protected final void openInformation(Activity activity) {
		Intent intent = new Intent(activity, CgInformationActivity.class);
		startActivity(intent);
	}

	/**
	 * Valid only inside a CgTabListActivity parent, since getParent() is cast to that class; with
	 * any other parent this throws.
	 */
	protected final boolean collapseTabSearchView() {
		return CgSearchResultsActivity
				.collapseSearchView(((CgTabListActivity) getParent()).searchView);
	}

	protected final void openBackup(Activity activity) {
		Intent intent = new Intent(activity, CgBackupActivity.class);
		startActivity(intent);
	}

	protected final void openRestore(Activity activity) {
		Intent intent = new Intent(activity, CgRestoreActivity.class);
		startActivity(intent);
	}

	protected final void openExport(Activity activity) {
		Intent intent = new Intent(activity, CgExportActivity.class);
		startActivity(intent);
	}

	protected final void openImport(Activity activity) {
		Intent intent = new Intent(activity, CgImportActivity.class);
		startActivity(intent);
	}

	protected final void openChangeLoginPassword(Activity activity) {
		Intent intent = new Intent(activity, CgChangeLoginPasswordActivity.class);
		startActivity(intent);
	}

	protected final void openComms(Activity activity) {
		Intent intent = new Intent(activity, CgCommsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses that override onCreate must call super to keep this window setting.
		CgApplication.setSecureWindow(this.getWindow());
	}
}
