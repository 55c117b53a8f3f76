package com.google.android.gms.e;

/**
 * Listener that is told when a task completes.
 *
 * @param <TResult> The type of the task's result.
 */
public interface a<TResult> {

    /**
     * Called once with the completed task.
     */
    void a(b<TResult> task);
}
