// Stand-in for Google Play services as used by this project: the services are always present,
// since the Drive work is done on a local folder (see com.google.android.gms.drive.LocalDrive).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Availability of the services and the dialogs for their errors.
 */
public final class GooglePlayServicesUtil {

    /** The status code for "available". */
    private static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {}

    /**
     * Whether the services can be used on this device: always {@code 0}, success.
     */
    public static int a(Context context) {
        return SUCCESS;
    }

    /**
     * Whether the user could fix the given error: there is no installable services app behind
     * this stand-in, so never.
     */
    public static boolean a(int errorCode) {
        return false;
    }

    /**
     * A dialog that shows the error code.
     */
    public static Dialog a(int errorCode, Activity activity) {
        return errorDialog(errorCode, activity, null);
    }

    /**
     * A dialog that shows the error code, or null for success.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == SUCCESS) {
            return null;
        }
        // The request code is ignored and the dialog has only an OK button. The library's dialog
        // instead leads the user to the store or settings to fix the error.
        return errorDialog(errorCode, activity, cancelListener);
    }

    private static Dialog errorDialog(int errorCode, Activity activity,
                                      DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
