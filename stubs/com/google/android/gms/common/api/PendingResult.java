// Stand-in for Google Play services as used by this project: the result of a Drive call. The
// local-folder stand-in does the work when the call is made, so the result is already there.
package com.google.android.gms.common.api;

/**
 * Result of a call, returned by {@link #a()} or {@link #await()}.
 *
 * @param <R> The type of the result.
 */
public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Same as {@link #await()}.
     */
    public final R a() {
        return result;
    }

    /**
     * Never blocks and allows the main thread, unlike the library's await.
     */
    public final R await() {
        return result;
    }
}
