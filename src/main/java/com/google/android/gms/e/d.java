/*
 * Holds the default executor for task listeners, which posts every command to the main thread's
 * message queue so that listeners run on the UI thread.
 */
package com.google.android.gms.e;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executors used by tasks.
 */
public final class d {

    /**
     * Default executor: runs each command on the main thread.
     */
    public static final Executor a = new Executor() {
        @Override
        public void execute(Runnable command) {
            // The main Looper is looked up on every call rather than kept in a static field.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    /**
     * Private constructor, because the class only holds static members.
     */
    private d() {}
}
