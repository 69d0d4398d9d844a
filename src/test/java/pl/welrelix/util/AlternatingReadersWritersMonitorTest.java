/*
 * Tests AlternatingReadersWritersMonitor: readers share access, a waiting writer holds back
 * readers that arrive after it, and a thread interrupted while queued does not block anyone. Each
 * scenario starts helper threads, waits until they are parked, then lets them go step by step with
 * latches, so the asserted order does not rest on timing alone.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AlternatingReadersWritersMonitorTest {

	/**
	 * Lets the lambdas throw checked exceptions such as InterruptedException.
	 */
	interface Step {
		void run() throws Exception;
	}

	/**
	 * Daemon threads keep a thread left stuck in the monitor from holding the JVM open; checked
	 * exceptions are rethrown unchecked.
	 */
	private Thread start(Step step) {
		Thread thread = new Thread(() -> {
			try {
				step.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, for the thread to park in WAITING; a
	 * timed wait or a thread blocked on a lock does not count.
	 */
	private void awaitWaiting(Thread thread) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			if (thread.getState() == Thread.State.WAITING)
				return;
			Thread.sleep(10);
		}
		fail("thread did not block");
	}

	/**
	 * The ten-second bound turns a deadlock into a failed assertion instead of a hung test.
	 */
	private boolean await(CountDownLatch latch) throws InterruptedException {
		return latch.await(10, TimeUnit.SECONDS);
	}

	/**
	 * True only if a new writer can enter and leave, showing no reader or writer is still counted
	 * inside.
	 */
	private boolean writerGetsIn(AlternatingReadersWritersMonitor monitor) throws InterruptedException {
		CountDownLatch in = new CountDownLatch(1);
		start(() -> {
			monitor.startWriting();
			in.countDown();
			monitor.stopWriting();
		});
		return await(in);
	}

	/**
	 * Returns once the step has blocked, so the caller can interrupt it; only an
	 * InterruptedException counts the latch down.
	 */
	private Thread waitUntilInterrupted(Step step, CountDownLatch interrupted) throws InterruptedException {
		Thread thread = start(() -> {
			try {
				step.run();
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
		});
		awaitWaiting(thread);
		return thread;
	}

	@Test
	public void readersShareAndWriterGoesBeforeLaterReaders() throws Exception {
		AlternatingReadersWritersMonitor monitor = new AlternatingReadersWritersMonitor();
		// The main thread reads for most of the scenario.
		monitor.startReading();

		CountDownLatch secondReaderIn = new CountDownLatch(1);
		CountDownLatch secondReaderOut = new CountDownLatch(1);
		start(() -> {
			monitor.startReading();
			secondReaderIn.countDown();
			secondReaderOut.await();
			monitor.stopReading();
		});
		// A second reader gets in while the first is still reading.
		assertTrue(await(secondReaderIn));

		CountDownLatch writerIn = new CountDownLatch(1);
		CountDownLatch writerOut = new CountDownLatch(1);
		Thread writer = start(() -> {
			monitor.startWriting();
			writerIn.countDown();
			writerOut.await();
			monitor.stopWriting();
		});
		// The writer has to wait while readers are inside.
		awaitWaiting(writer);

		CountDownLatch lateReaderIn = new CountDownLatch(1);
		// A reader that comes after the writer has queued must wait too, though only readers hold
		// the monitor.
		awaitWaiting(start(() -> {
			monitor.startReading();
			lateReaderIn.countDown();
			monitor.stopReading();
		}));

		monitor.stopReading();
		// The writer still waits, since the second reader has not left.
		assertFalse(writerIn.await(200, TimeUnit.MILLISECONDS));
		secondReaderOut.countDown();
		// When the last reader leaves, the writer enters ahead of the late reader.
		assertTrue(await(writerIn));
		assertEquals(1, lateReaderIn.getCount());
		writerOut.countDown();
		// The late reader gets in once the writer stops.
		assertTrue(await(lateReaderIn));
	}

	@Test
	public void interruptedWaitsBlockNobody() throws Exception {
		// a reader queued behind a writer and interrupted does not hold up the writer after it
		AlternatingReadersWritersMonitor readerLeft = new AlternatingReadersWritersMonitor();
		readerLeft.startReading();
		CountDownLatch writerIn = new CountDownLatch(1);
		CountDownLatch writerOut = new CountDownLatch(1);
		awaitWaiting(start(() -> {
			readerLeft.startWriting();
			writerIn.countDown();
			writerOut.await();
			readerLeft.stopWriting();
		}));
		CountDownLatch readerInterrupted = new CountDownLatch(1);
		// The reader queued behind the writer is interrupted while the main reader still reads.
		waitUntilInterrupted(readerLeft::startReading, readerInterrupted).interrupt();
		assertTrue(await(readerInterrupted));
		readerLeft.stopReading();
		// The writer gets in although the abandoned reader had queued.
		assertTrue(await(writerIn));
		writerOut.countDown();
		assertTrue(writerGetsIn(readerLeft));

		// a writer interrupted while readers read lets the readers queued behind it in
		AlternatingReadersWritersMonitor writerLeft = new AlternatingReadersWritersMonitor();
		writerLeft.startReading();
		CountDownLatch writerInterrupted = new CountDownLatch(1);
		// The writer waits for the main reader.
		Thread writer = waitUntilInterrupted(writerLeft::startWriting, writerInterrupted);
		CountDownLatch readerIn = new CountDownLatch(1);
		// A reader that arrives now queues behind the waiting writer.
		awaitWaiting(start(() -> {
			writerLeft.startReading();
			readerIn.countDown();
			writerLeft.stopReading();
		}));
		writer.interrupt();
		assertTrue(await(writerInterrupted));
		// With the writer gone, the queued reader enters while the main reader still reads.
		assertTrue(await(readerIn));
		writerLeft.stopReading();
		assertTrue(writerGetsIn(writerLeft));
	}
}
