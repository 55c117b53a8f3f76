package com.zenvaria.codeguard.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Preference screen plus static accessors for the default shared preferences. Numeric settings are
 * stored as strings and clamped on both write and read, so out-of-range stored values never reach
 * callers.
 */
public class CgAppPreferencesActivity extends SecurePreferenceActivity
{
	/**
	 * Tabs 0 to 2 are valid; anything else maps to tab 0, e.g. 3 or -1 gives 0.
	 */
	private static int clampStartupTab(int startupTab)
	{
		boolean outOfRange = (startupTab < 0 || startupTab > 2);
		return outOfRange ? 0 : startupTab;
	}

	public static int getStartupTab(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException;
		// the clamp only handles numbers.
		String value = prefs.getString("PREF_STARTUP_TAB_LIST", Integer.valueOf(0).toString());
		int startupTab = clampStartupTab(Integer.parseInt(value));
		return startupTab;
	}

	/**
	 * Only 0, 1 and 2 pass; any other value, such as 7, becomes 0.
	 */
	private static int clampRestoreMode(int restoreMode)
	{
		switch (restoreMode)
		{
			case 0:
			case 1:
			case 2:
				{
					break;
				}
			default:
				{
					restoreMode = 0;
				}
		}
		return restoreMode;
	}

	/**
	 * Set restore mode (0, 1 or 2)
	 * 
	 * @param context
	 * @param restoreMode
	 */
	public static void setRestoreMode(Context context, int restoreMode)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Integer i = clampRestoreMode(restoreMode);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored as text so getRestoreMode can read it back with getString and parseInt.
		editor.putString("PREF_RESTORE_MODE", i.toString());
		// commit writes synchronously, so a get that follows sees the new value.
		editor.commit();
	}

	/**
	 * Get the restore mode (0, 1 or 2, default 0)
	 * 
	 * @param context
	 * @return restore mode
	 */
	public static int getRestoreMode(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("PREF_RESTORE_MODE", Integer.valueOf(0).toString());
		int restoreMode = clampRestoreMode(Integer.parseInt(value));
		return restoreMode;
	}

	/**
	 * Modes 0 to 3 pass; any other value becomes 0.
	 */
	private static int clampDeleteBackupsMode(int deleteBackupsMode)
	{
		switch (deleteBackupsMode)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				{
					break;
				}
			default:
				{
					deleteBackupsMode = 0;
				}
		}
		return deleteBackupsMode;
	}

	/**
	 * Set display 'Delete backups' option mode.
	 * 
	 * @param context
	 * @param deleteBackupsMode
	 *            (0-3, 0 default)
	 */
	public static void setDeleteBackupsMode(Context context, int deleteBackupsMode)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Integer i = clampDeleteBackupsMode(deleteBackupsMode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREF_DELETE_BACKUPS_MODE", i.toString());
		editor.commit();
	}

	/**
	 * Get 'Delete backups' display option.
	 * 
	 * @param context
	 * @return 'Delete backups' display option (0-3, 0 default)
	 */
	public static int getDeleteBackupsMode(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("PREF_DELETE_BACKUPS_MODE", Integer.valueOf(0)
				.toString());
		int deleteBackupsMode = clampDeleteBackupsMode(Integer.parseInt(value));
		return deleteBackupsMode;
	}

	/**
	 * 0 and 1 pass; anything else becomes 0.
	 */
	private static int clampMergeMode(int mergeMode)
	{
		switch (mergeMode)
		{
			case 0:
			case 1:
				{
					break;
				}
			default:
				{
					mergeMode = 0;
				}
		}
		return mergeMode;
	}

	/**
	 * Set merge mode (0 or 1)
	 * 
	 * @param context
	 * @param mergeMode
	 */
	public static void setMergeMode(Context context, int mergeMode)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Integer i = clampMergeMode(mergeMode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREF_MERGE_MODE", i.toString());
		editor.commit();
	}

	/**
	 * Get the merge mode (0 or 1, default 0)
	 * 
	 * @param context
	 * @return merge mode
	 */
	public static int getMergeMode(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("PREF_MERGE_MODE", Integer.valueOf(0).toString());
		int mergeMode = clampMergeMode(Integer.parseInt(value));
		return mergeMode;
	}

	/**
	 * Ports outside 49152-65535 fall back to 50000, e.g. 8080 gives 50000 while 60000 is kept.
	 */
	private static int clampWifiCommPort(int wifiCommPort)
	{
		boolean inVolatileRange = (wifiCommPort >= 49152 && wifiCommPort <= 65535);
		return inVolatileRange ? wifiCommPort : 50000;
	}

	/**
	 * Set WIFI comm port.
	 * 
	 * @param context
	 * @param commPort
	 *            (50000 default, must be in volatile range 49152-65535)
	 */
	public static void setWifiCommPort(Context context, int commPort)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Integer i = clampWifiCommPort(commPort);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREF_WIFI_COMM_PORT", i.toString());
		editor.commit();
	}

	/**
	 * Get WIFI comm port.
	 * 
	 * @param context
	 * @return WIFI comm port
	 */
	public static int getWifiCommPort(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("PREF_WIFI_COMM_PORT", Integer.valueOf(50000).toString());
		// Clamped on read as well, so an out-of-range value written to the key by other means
		// still yields 50000.
		int commPort = clampWifiCommPort(Integer.parseInt(value));
		return commPort;
	}

	/**
	 * Set keep screen on during comms mode (default true)
	 * 
	 * @param context
	 * @param enabled
	 */
	public static void setKeepCommsScreenOn(Context context, boolean enabled)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_KEEP_COMMS_SCREEN_ON", enabled);
		editor.commit();
	}

	/**
	 * Get flag set to keep comms screen on (default true)
	 * 
	 * @param context
	 * @return keep screen on during comms flag
	 */
	public static boolean getKeepCommsScreenOn(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when the key was never written.
		boolean value = prefs.getBoolean("PREF_KEEP_COMMS_SCREEN_ON", true);
		return value;
	}

	/**
	 * Disable Google Drive copy
	 * 
	 * @param context
	 */
	public static void disableGoogleDriveCopy(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_COPY_BACKUP_FILE_TO_GOOGLE_DRIVE", false);
		editor.commit();
	}

	/**
	 * Disable Google Drive restore
	 * 
	 * @param context
	 */
	public static void disableRestoreFromGoogleDrive(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_RESTORE_FROM_GOOGLE_DRIVE", false);
		editor.commit();
	}

	/**
	 * Disable manage Google Drive backups
	 * 
	 * @param context
	 */
	public static void disableManageBackupsOnGoogleDrive(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_MANAGE_BACKUPS_ON_GOOGLE_DRIVE", false);
		editor.commit();
	}

	/**
	 * Clear all preferences in the given preferences
	 * 
	 * @param sharedPreferences
	 */
	private static void clearPreferences(SharedPreferences sharedPreferences)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Removes every key in the file, not only the keys this class defines.
		editor.clear();
		editor.commit();
	}

	/**
	 * Reset all application preferences
	 * 
	 * @param context
	 */
	public static void resetAllPreferences(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		clearPreferences(prefs);
	}

	/**
	 * Set text size for list views
	 * 
	 * @param tv
	 */
	public static void applyListTextSize(TextView tv)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(tv.getContext());
		String value = prefs.getString("PREF_LIST_TEXT_SIZE", Integer.valueOf(15).toString());
		int textSize = Integer.parseInt(value);
		// Only 14, 15 and 16 sp are accepted; any other stored size falls back to 15.
		switch (textSize)
		{
			case 14:
			case 15:
			case 16:
				{
					break;
				}
			default:
				{
					textSize = 15;
				}
		}
		// SP units scale with the user's system font-size setting.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// replace old STARTUP_TAB key and parameter with
		// list (combo box)

		Context appContext = this.getApplicationContext();
		// Any exception here, e.g. getInt throwing ClassCastException when the old key holds a
		// non-int, is ignored so the screen still loads.
		try
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			// Migration from the old int key: read it, remove it, then rewrite the value as a
			// string under the list key. The other preferences are kept. The old key is gone
			// afterwards, so this runs only once.
			if (sharedPreferences.contains("PREF_STARTUP_TAB"))
			{
				// Read before the key is removed below.
				int startupTab = clampStartupTab(sharedPreferences.getInt("PREF_STARTUP_TAB", 0));
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("PREF_STARTUP_TAB");
				editor.putString("PREF_STARTUP_TAB_LIST", Integer.toString(startupTab));
				editor.commit();
			}
		}
		catch (Exception e)
		{
		}
		// Runs after the migration so the list preference picks up the migrated value.
		addPreferencesFromResource(R.xml.app_preferences);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// if lock has been set then close the activity
		CgApplication app = CgApplication.getInstance();
		// Checked on every resume, so the settings screen also closes when the app is locked while
		// this screen is in the background.
		if (app.locked)
		{
			this.finish();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
