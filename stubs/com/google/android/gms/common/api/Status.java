// Stand-in for Google Play services as used by this project: the status of a call.
package com.google.android.gms.common.api;

/**
 * Status of a call: a code, 0 for success, and a message.
 */
public final class Status {

    private final int code;
    /** The message, or null. */
    public final String g;

    public Status(int code, String message) {
        this.code = code;
        g = message;
    }

    /**
     * Whether the call succeeded.
     */
    public final boolean a() {
        // Only 0 counts as success here; the library also treats negative codes as success.
        return code == 0;
    }

    @Override
    public final String toString() {
        return "Status{" + code + (g != null ? ", " + g : "") + "}";
    }
}
