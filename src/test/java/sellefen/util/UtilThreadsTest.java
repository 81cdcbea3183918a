/*
 * Checks ThreadsPool, the Bufferiser variants and HandledException's handler, waiting with latches
 * and TestServers.waitFor because every delivery happens on other threads.
 */
package sellefen.util;

import static org.junit.jupiter.api.Assertions.*;
import static sellefen.testutil.TestServers.waitFor;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class UtilThreadsTest {
	@Test
	public void runOnesStartsAThreadWhenNoneIsFree() throws Exception {
		CountDownLatch second = new CountDownLatch(1), done = new CountDownLatch(1);
		// This task waits for the second one, so the test passes only if runOnes runs the second
		// in another thread instead of behind the busy one.
		ThreadsPool.runOnes(() -> {
			try {
				if (second.await(5, TimeUnit.SECONDS))
					done.countDown();
			} catch (InterruptedException e) {
			}
		});
		ThreadsPool.runOnes(second::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void periodicRunnablesRunUntilRemoved() throws Exception {
		AtomicInteger slow = new AtomicInteger(), fast = new AtomicInteger();
		Runnable rSlow = slow::incrementAndGet, rFast = fast::incrementAndGet;
		ThreadsPool.addPeriodicRunnable(rSlow, 30);
		ThreadsPool.addPeriodicRunnable(rFast, 5);
		assertEquals(30, ThreadsPool.getPeriodicRunnableDelay(rSlow));
		waitFor(() -> slow.get() >= 3 && fast.get() >= 10, 5000);
		// After removal the delay reads -1; the 200 ms pause lets a run already under way finish
		// before the counts are taken.
		ThreadsPool.removePeriodicRunnable(rSlow);
		ThreadsPool.removePeriodicRunnable(rFast);
		assertEquals(-1, ThreadsPool.getPeriodicRunnableDelay(rSlow));
		Thread.sleep(200);
		int s = slow.get(), f = fast.get();
		Thread.sleep(300);
		assertEquals(s, slow.get());
		assertEquals(f, fast.get());
	}

	/** A processor that holds its first delivery until released, so later entries pile up. */
	static class Held implements IProcessorWithoutReturn {
		/**
		 * A Vector because process runs on bufferiser threads while feed polls it.
		 */
		final List<Object> got = new Vector<>();
		final CountDownLatch release = new CountDownLatch(1);

		public void process(Object o) {
			// Batches arrive as Object[] and are kept as lists so toString shows their grouping.
			got.add(o instanceof Object[] ? List.of((Object[]) o) : o);
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Sends "a" and waits until it is held, queues "b" and "c" while the processor is blocked,
		 * then releases it and returns what arrived in order.
		 */
		String feed(IProcessorWithoutReturn b) throws Exception {
			b.process("a");
			waitFor(() -> got.size() == 1, 5000);
			b.process("b");
			b.process("c");
			release.countDown();
			waitFor(() -> got.size() >= 2 && got.toString().contains("b") && got.toString().contains("c"), 5000);
			return got.toString();
		}
	}

	@Test
	public void bufferisersDeliverLaterInOtherThreads() throws Exception {
		Held h = new Held();
		// The default bufferiser delivers the queued entries newest first; the (false, true) form
		// passes both as one array.
		assertEquals("[a, c, b]", h.feed(Bufferiser.create(h)));
		h = new Held();
		assertEquals("[[a], [b, c]]", h.feed(Bufferiser.create(h, false, true)));
		List<Object> got = new Vector<>();
		IProcessorWithoutReturn m = Bufferiser.create(got::add, true);
		m.process("x");
		m.process("y");
		// Both entries must arrive, in either order.
		waitFor(() -> got.size() == 2 && got.containsAll(List.of("x", "y")), 5000);

		List<Object> ext = new Vector<>();
		Thread test = Thread.currentThread();
		// Entries must be processed off the test thread and in the order given.
		IProcessorWithoutReturn e = ExtendedBufferiser.create(o -> ext.add(Thread.currentThread() == test ? "same thread" : o));
		for (int i = 0; i < 3; i++)
			e.process(i);
		waitFor(() -> ext.size() == 3, 5000);
		assertEquals(List.of(0, 1, 2), ext);
	}

	@Test
	public void handledExceptionGoesToTheHandler() throws Exception {
		List<Object> got = new Vector<>();
		// The handler gets the cause unwrapped from a RuntimeException, then h, then the exception
		// a pool task throws, so three entries in all.
		HandledException.setExceptionHandler(got::add);
		IOException cause = new IOException("disk");
		HandledException.onException(new RuntimeException(cause));
		assertSame(cause, got.get(0));
		HandledException h = new HandledException(cause, "saving");
		HandledException.onException(h);
		assertSame(h, HandledException.getLastThrowable());
		// The cause, NEW_LINE, then the context in brackets.
		assertEquals("java.io.IOException: disk" + Compiler.NEW_LINE + "(saving)", h.toString());
		ThreadsPool.runOnes(() -> {
			throw new IllegalStateException("boom");
		});
		waitFor(() -> got.size() == 3, 5000);
		assertEquals("boom", ((Throwable) got.get(2)).getMessage());
	}
}
