/*
 * Application-wide state lives here, registered as a static instance when the process creates the
 * application and reached through getInstance. It holds the shared database handle, flags telling
 * the PIN, account and combo lists to reload on their next resume, and a lock flag; the
 * preferences activity closes itself on resume when that flag is set. Static helpers build the
 * external-storage backup path and mark windows secure.
 */
package com.zenvaria.codeguard.pro;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import java.io.File;

public class CgApplication extends Application
{
    /**
     * Database for all handsets
     */
    public CodeGuardDatabase database;

    /**
     * Reload the PIN list on its next resume
     */
    public boolean reloadPinList;

    /**
     * Reload the account list on its next resume
     */
    public boolean reloadAccountList;

    /**
     * Reload the combo list on its next resume
     */
    public boolean reloadComboList;

    /**
     * Lock
     */
    public boolean locked;

    /**
     * Database Dirty
     */
    public boolean dirty;

    /**
     * Platform specific line separator
     */
    public String lineSeparator;

    /**
     * Assigned only in onCreate, so getInstance returns null until the application's onCreate has
     * run.
     */
    private static CgApplication instance = null;

    public static CgApplication getInstance()
    {
        return instance;
    }

    public static void setSecureWindow(Window window)
    {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // FLAG_SECURE is applied only on Honeycomb (API 11) and later; on older versions the
        // window is left unchanged.
        if (sdk >= Build.VERSION_CODES.HONEYCOMB)
        {
            window.setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        }
    }

    String token;
    byte[] tokenBytes;

    String secret;
    byte[] secretBytes;

    /**
     * The byte form is reset to an empty array whenever the string changes, so it never keeps
     * bytes belonging to an earlier value.
     */
    public final void setSecret(String s)
    {
        this.secret = s;
        this.secretBytes = new byte[0];
    }

    public final void setToken(String s)
    {
        this.token = s;
        this.tokenBytes = new byte[0];
    }

    String seed;
    byte[] seedBytes;

    /**
     * Check if external storage is mounted
     * 
     * @return true if mounted
     */
    static public boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Check if external storage is readable
     * 
     * @return true if readable
     */
    static public boolean isStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable here, although isStorageMounted returns false for
        // it.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Get backup directory
     * 
     * @return backup directory
     */
    static public String getBackupDirectory()
    {
        // The result is the external storage root plus "/CodeGuardPro", built with a literal
        // slash.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getAppFolderName();
    }

    static public String getAppFolderName()
    {
        return "CodeGuardPro";
    }

    /**
     * Create backup directory
     */
    static public void createBackupDirectory()
    {
        File f = new File(getBackupDirectory());
        // The result of mkdirs is ignored, so an existing directory or a failed create raises no
        // error.
        f.mkdirs();
    }

    /**
     * Clear seed, secret and token bytes
     */
    final public void clearSecrets()
    {
        // Each byte field is replaced with a new empty array, while the matching string fields
        // keep their values.
        this.seedBytes = new byte[0];
        this.secretBytes = new byte[0];
        this.tokenBytes = new byte[0];
    }

    /**
     * Get the device ID (ANDROID_ID padded or cut to 16 characters)
     */
    public final String getAndroidDeviceId()
    {
        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null)
        {
            androidId = "0000000000000000";
        }
        // Shorter ids are right-aligned with leading spaces, so "abc" becomes 13 spaces followed
        // by "abc"; longer ids keep only their first 16 characters.
        if (androidId.length() < 16)
        {
            androidId = String.format("%1$16s", androidId);
        }
        if (androidId.length() > 16)
        {
            androidId = androidId.substring(0, 16);
        }
        return androidId;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();

        // Falls back to "\n" when the property is missing or empty.
        this.lineSeparator = System.getProperty("line.separator");
        if (this.lineSeparator == null || this.lineSeparator.length() == 0)
        {
            this.lineSeparator = "\n";
        }

        // this instance
        CgApplication.instance = this;

        // The strings are set first, and clearSecrets then gives all three byte fields empty
        // arrays, so none of them is null after onCreate.
        this.secret = "";
        this.seed = "SEED_PLACEHOLDER";
        this.token = "";
        this.clearSecrets();

        // open database
        this.database = new CodeGuardDatabase(this, "CodeGuard.db");
        // Every flag starts false, so a new process begins unlocked with nothing marked for
        // reload.
        this.reloadPinList = false;
        this.reloadAccountList = false;
        this.reloadComboList = false;
        this.locked = false;
        this.dirty = false;
    }

    @Override
    public final void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public final void onTerminate()
    {
        super.onTerminate();
    }

}
