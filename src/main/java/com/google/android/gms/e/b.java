package com.google.android.gms.e;

import java.util.concurrent.Executor;

/**
 * Result of an operation that completes later.
 *
 * @param <TResult> The type of the task's result.
 */
public abstract class b<TResult> {

    /**
     * Adds a listener that is called on the main thread once the task completes.
     */
    public abstract b<TResult> a(a<TResult> listener);

    /**
     * Adds a listener that is called on the given executor once the task completes.
     */
    public abstract b<TResult> a(Executor executor, a<TResult> listener);

    /**
     * Whether the task completed with a result and no exception.
     */
    public abstract boolean a();

    /**
     * The exception that failed the task, or null.
     */
    public abstract Exception b();
}
