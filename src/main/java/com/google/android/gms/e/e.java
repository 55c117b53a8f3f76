/*
 * Pairs a completion listener with the executor that must run it; the listener field is guarded by
 * the lock object a.
 */
package com.google.android.gms.e;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * A completion listener together with the executor it is called on.
 *
 * @param <TResult> The type of the task's result.
 */
final class e<TResult> {

    final Object a = new Object();
    @GuardedBy("a")
    a<TResult> b;
    private final Executor c;

    e(Executor executor, a<TResult> listener) {
        c = executor;
        b = listener;
    }

    /**
     * Hands the completed task to the listener on this wrapper's executor.
     */
    final void a(b<TResult> task) {
        // The listener is never called directly: an f runnable built from this wrapper and the
        // task is handed to the executor.
        c.execute(new f(this, task));
    }
}
