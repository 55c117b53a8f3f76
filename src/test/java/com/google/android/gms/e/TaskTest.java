/*
 * Robolectric tests of the completion source c and its task: a result or an exception completes
 * the task once, listeners run on their executors (including the main-thread default), and any
 * later completion is refused.
 */
package com.google.android.gms.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
	@Test
	public void aResultCompletesTheTaskOnceAndEachListenerOnce() {
		c<String> source = new c<>();
		List<String> calls = new ArrayList<>();
		List<Runnable> queued = new ArrayList<>();
		source.a.a(queued::add, task -> calls.add("before:" + task.a()));
		source.a.a(task -> calls.add("main:" + task.a()));

		source.a("done");
		// Listeners are dispatched, not called: nothing runs until the queued runnable and the
		// main looper are run.
		assertTrue(calls.isEmpty());
		queued.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("before:true", "main:true"), calls);

		// A listener added after completion runs at once through the direct executor.
		source.a.a(Runnable::run, task -> calls.add("after:" + task.a()));
		assertEquals("after:true", calls.get(2));
		assertEquals("done", source.a.d_3);
		try {
			source.a("again");
			fail("a second result is refused");
		} catch (IllegalStateException expected) {
			assertEquals("done", source.a.d_3);
		}
		// Unlike a second result, a late exception is refused through the return value rather than
		// thrown, and no listener runs again.
		assertFalse(source.a(new Exception("late")));
		assertEquals(3, calls.size());
	}

	@Test
	public void anExceptionFailsTheTask() {
		c<String> source = new c<>();
		Exception failure = new Exception("broken");
		List<Exception> seen = new ArrayList<>();
		source.a.a(Runnable::run, task -> seen.add(task.b()));

		assertTrue(source.a(failure));
		assertFalse(source.a.a());
		assertEquals(List.of(failure), seen);
		assertSame(failure, source.a.b());
	}
}
