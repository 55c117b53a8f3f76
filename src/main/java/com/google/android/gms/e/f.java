package com.google.android.gms.e;

/**
 * Hands a task to the listener of a registered wrapper, if the listener is still set.
 */
final class f implements Runnable {
    private final e b;
    private final b a;

    f(e wrapper, b task) {
      b = wrapper;
      a = task;
    }

    @Override
    public final void run() {
      // The listener is read under the wrapper's lock, so a listener cleared in the meantime is
      // not called.
      synchronized (b.a) {
        if (b.b != null) {
          b.b.a(a);
        }
      }
    }
  }
