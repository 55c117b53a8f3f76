package com.google.android.gms.e;

/**
 * Source that controls the state of its task {@link #a}.
 *
 * @param <TResult> The type of the task's result.
 */
public final class c<TResult> {

  public final j<TResult> a = new j<>();

  /**
   * Completes the task with the given result and notifies its listeners.
   * The task must not be complete yet.
   */
  public final void a(TResult result) {
    j<TResult> task = a;
    synchronized (task.a) {
      // Throws if the task is already resolved, so a second result is rejected rather than
      // overwriting the first.
      task.c();
      task.c = true;
      task.d_3 = result;
    }
    // Listeners are notified after the lock is released.
    task.b.a(task);
  }

  /**
   * Fails the task with the given exception, unless it is already complete.
   *
   * @return true unless the task had already been resolved
   */
  public final boolean a(Exception exception) {
    return a.a(exception);
  }
}
