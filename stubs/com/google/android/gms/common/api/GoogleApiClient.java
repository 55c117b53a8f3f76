// Stand-in for Google Play services as used by this project: a client that connects at once,
// with no sign-in, since the Drive work is done on a local folder.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Client for the APIs. {@link #b()} connects: like a real connection it completes later, on the
 * main thread, where the registered callbacks are told.
 */
public class GoogleApiClient {

    /**
     * Told when the client connects or the connection is suspended.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /**
     * Told when a connection attempt fails.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Collects the APIs, scopes and listeners of a client.
     */
    public static final class Builder {
        /** Scopes. */
        public final Set<Scope> a = new HashSet<>();
        /** Implied scopes. */
        public final Set<Scope> b = new HashSet<>();
        /** APIs and their options. */
        public final Map<Api<?>, Object> c_2 = new HashMap<>();
        /** Connection callbacks. */
        public final List<ConnectionCallbacks> d = new ArrayList<>();
        /** Connection failure listeners. */
        public final List<OnConnectionFailedListener> e = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Builds the client.
         */
        public final GoogleApiClient a() {
            // Builds even when no API was added, where the library's build rejects such a builder.
            return new GoogleApiClient(this);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected;
    private volatile boolean connecting;
    /**
     * Counts connection attempts, so a disconnect cancels a connection not yet delivered. Used on
     * the main thread only.
     */
    private int attempt;

    protected GoogleApiClient(Builder builder) {
        callbacks = new ArrayList<>(builder.d);
    }

    /**
     * Connects. The callbacks' onConnected(null) is posted to the main thread; a call while
     * connected or connecting does nothing. The stand-in never fails, so the builder's failure
     * listeners are not kept.
     */
    public void b() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        final int thisAttempt = ++attempt;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (thisAttempt != attempt || !connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /**
     * Disconnects, and cancels a connection still on its way.
     */
    public void c() {
        ++attempt;
        connecting = false;
        connected = false;
    }

    /**
     * Whether the client is connected.
     */
    public boolean d() {
        return connected;
    }
}
