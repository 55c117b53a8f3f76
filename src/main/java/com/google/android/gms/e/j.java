package com.google.android.gms.e;

import com.google.android.gms.common.internal.aa;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * Task implementation that is resolved through its source.
 *
 * @param <TResult> The type of the task's result.
 */
public final class j<TResult> extends b<TResult> {

  @GuardedBy("mLock")
  public boolean c;
  @GuardedBy("mLock")
  TResult d_3;
  @GuardedBy("mLock")
  public Exception e;
  private volatile boolean f;
  public final Object a = new Object();
  public final h<TResult> b = new h<>();

  j() {}

  @Override
  public final b<TResult> a(a<TResult> listener) {
    return a(d.a, listener);
  }

  @Override
  public final b<TResult> a(Executor executor, a<TResult> listener) {
    h<TResult> queue = b;
    e wrapper = new e<>(executor, listener);
    // The listener queue is created lazily, under the queue's own lock rather than the task's.
    synchronized (queue.a) {
      if (queue.b == null) {
        queue.b = new ArrayDeque<>();
      }
      queue.b.add(wrapper);
    }
    // If the task is already complete, the new listener is notified right away.
    synchronized (this.a) {
      // The wrapper is queued before completion is checked, so a completion racing with this call
      // still finds it when notifying.
      if (!c) {
        return this;
      }
    }
    // Runs outside the task lock, like the notification in the resolving methods.
    b.a(this);
    return this;
  }

  @Override
  public final boolean a() {
    synchronized (a) {
      // Succeeded only when resolved, f is unset and no exception was recorded.
      return c && !f && e == null;
    }
  }

  /**
   * Tries to resolve the task with an error. If the task has not been resolved already, sets the
   * exception and runs the completion listeners.
   *
   * @return true if the exception was set.
   */
  public final boolean a(Exception exception) {
    // Null is rejected, so a non-null e always marks a failed task.
    aa.a(exception, "Exception must not be null");
    synchronized (a) {
      // The first resolution wins; later calls return false and leave the result and exception
      // untouched.
      if (c) {
        return false;
      }
      c = true;
      e = exception;
    }
    b.a(this);
    return true;
  }

  /**
   * Tries to resolve the task. If the task has not been resolved already, sets the result and
   * runs the completion listeners.
   *
   * @return true if the result was set.
   */
  public final boolean a(TResult result) {
    synchronized (a) {
      if (c) {
        return false;
      }
      c = true;
      this.d_3 = result;
    }
    b.a(this);
    return true;
  }

  @Override
  public final Exception b() {
    synchronized (a) {
      return e;
    }
  }

  /**
   * Checks that the task has not been resolved yet.
   */
  @GuardedBy("mLock")
  public final void c() {
    // Callers hold the lock so the check and the following update happen atomically.
    aa.a(!c, "Task is already complete");
  }
}
