package pl.welrelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AlternatingReadersWritersMonitorTest {

	interface Step {
		void run() throws Exception;
	}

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

	private void awaitWaiting(Thread thread) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			if (thread.getState() == Thread.State.WAITING)
				return;
			Thread.sleep(10);
		}
		fail("thread did not block");
	}

	private boolean await(CountDownLatch latch) throws InterruptedException {
		return latch.await(10, TimeUnit.SECONDS);
	}

	@Test
	public void readersShareAndWriterGoesBeforeLaterReaders() throws Exception {
		AlternatingReadersWritersMonitor monitor = new AlternatingReadersWritersMonitor();
		monitor.startReading();

		CountDownLatch secondReaderIn = new CountDownLatch(1);
		CountDownLatch secondReaderOut = new CountDownLatch(1);
		start(() -> {
			monitor.startReading();
			secondReaderIn.countDown();
			secondReaderOut.await();
			monitor.stopReading();
		});
		assertTrue(await(secondReaderIn));

		CountDownLatch writerIn = new CountDownLatch(1);
		CountDownLatch writerOut = new CountDownLatch(1);
		Thread writer = start(() -> {
			monitor.startWriting();
			writerIn.countDown();
			writerOut.await();
			monitor.stopWriting();
		});
		awaitWaiting(writer);

		CountDownLatch lateReaderIn = new CountDownLatch(1);
		awaitWaiting(start(() -> {
			monitor.startReading();
			lateReaderIn.countDown();
			monitor.stopReading();
		}));

		monitor.stopReading();
		assertFalse(writerIn.await(200, TimeUnit.MILLISECONDS));
		secondReaderOut.countDown();
		assertTrue(await(writerIn));
		assertEquals(1, lateReaderIn.getCount());
		writerOut.countDown();
		assertTrue(await(lateReaderIn));
	}
}
