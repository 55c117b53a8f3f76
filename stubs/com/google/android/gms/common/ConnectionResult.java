// Stand-in for Google Play services as used by this project: the outcome of a failed connection.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Why a connection failed, and the intent that could resolve it, if any.
 */
public final class ConnectionResult {

    /** The error code. */
    public final int b;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        b = errorCode;
        this.resolution = resolution;
    }

    /**
     * Same as {@link #hasResolution()}.
     */
    public final boolean a() {
        return hasResolution();
    }

    public final boolean hasResolution() {
        return resolution != null;
    }

    public final int getErrorCode() {
        return b;
    }

    /**
     * Starts the resolution intent for a result; does nothing without one.
     */
    public final void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public final String toString() {
        return "ConnectionResult{" + b + "}";
    }
}
