/*
 * Queues the listener wrappers of a task and, once the task completes, drains them in order,
 * handing the task to each wrapper exactly once.
 */
package com.google.android.gms.e;

import java.util.ArrayDeque;

import javax.annotation.concurrent.GuardedBy;

/**
 * Queue of the listener wrappers of a task.
 *
 * @param <TResult> The type of the task's result.
 */
final class h<TResult> {

    final Object a = new Object();
    @GuardedBy("a")
    ArrayDeque<e<TResult>> b;

    /**
     * Drains the queue, handing the task once to each queued wrapper.
     */
    final void a(b<TResult> task) {
        // Takes one wrapper per pass, so the lock is dropped between polls and wrappers queued
        // meanwhile are still reached.
        while (true) {
            e<TResult> wrapper;
            synchronized (a) {
                // A queue that was never created means no listener was added, so there is nothing
                // to drain.
                if (b == null) {
                    return;
                }
                wrapper = b.poll();
                if (wrapper == null) {
                    return;
                }
            }
            // Called outside the lock, so a listener may add further listeners.
            wrapper.a(task);
        }
    }
}
