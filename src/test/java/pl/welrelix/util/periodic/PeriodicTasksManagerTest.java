/*
 * Feeds PeriodicTasksManager an XML description of one task that uses CountingLogic with a 50 ms
 * period. The test checks that construction passes the extra object and the properties to
 * configure. startTasks must run the logic once in the calling thread and stopTasks once more,
 * while the timer thread runs it at least three times in between. A second test checks
 * ConfigurableTimerTask.getStartDate for the "now", "next hour" and fixed-hour modes.
 */
package pl.welrelix.util.periodic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PeriodicTasksManagerTest {

	/** Counts its runs, apart for those made in the test's own thread. */
	public static class CountingLogic extends ConfigurableTimerTaskLogic {
		/**
		 * The counters are static because the manager creates the logic from the class name, so
		 * the test never holds the instance; they are atomic because the timer thread updates
		 * them.
		 */
		static final AtomicInteger timerRuns = new AtomicInteger();
		static final AtomicInteger callerRuns = new AtomicInteger();
		static Thread caller;
		static Object extra;
		static Properties properties;

		@Override
		public void configure(Object extraObject, Properties props) {
			extra = extraObject;
			properties = props;
		}

		@Override
		public void run() {
			(Thread.currentThread() == caller ? callerRuns : timerRuns).incrementAndGet();
		}
	}

	@Test
	public void tasksRunOnStartPeriodicallyAndOnExit() throws Exception {
		// This must be set before the manager is built, so that on-start and on-exit runs are
		// counted as caller runs.
		CountingLogic.caller = Thread.currentThread();
		String xml = "<periodic-tasks><periodic-task logicClass=\"" + CountingLogic.class.getName()
				+ "\" period=\"50\" startHour=\"-1\" executeOnStart=\"yes\" executeOnExit=\"yes\" timerId=\"t\">"
				+ "<properties><property><name>greeting</name><value>hello</value></property></properties>"
				+ "</periodic-task></periodic-tasks>";
		PeriodicTasksManager manager = new PeriodicTasksManager(new ByteArrayInputStream(xml.getBytes("UTF-8")),
				"extra");
		assertEquals("extra", CountingLogic.extra);
		assertEquals("hello", CountingLogic.properties.getProperty("greeting"));
		// Building the manager configures the task but must not run it.
		assertEquals(0, CountingLogic.callerRuns.get());

		manager.startTasks();
		assertEquals(1, CountingLogic.callerRuns.get());
		// Polls for at most 1000 × 10 ms = 10 s.
		for (int i = 0; i < 1000 && CountingLogic.timerRuns.get() < 3; i++)
			Thread.sleep(10);
		assertTrue(CountingLogic.timerRuns.get() >= 3);
		manager.stopTasks();
		// executeOnExit makes stopTasks run the logic once more in this thread, raising the count
		// from 1 to 2.
		assertEquals(2, CountingLogic.callerRuns.get());
	}

	@Test
	public void startDates() {
		ConfigurableTimerTask task = new ConfigurableTimerTask();
		task.setPeriod(60000);
		task.setStartHour(ConfigurableTimerTask.START_HOUR_NOW);
		long now = System.currentTimeMillis();
		long start = task.getStartDate().getTime();
		// In START_HOUR_NOW mode the first run comes one period, 60000 ms, after now; up to 10 s
		// of slack is allowed.
		assertTrue(start >= now + 60000 && start < now + 70000);

		task.setStartHour(ConfigurableTimerTask.START_HOUR_NEXT_HOUR);
		Date next = task.getStartDate();
		assertTrue(next.getTime() > now && next.getTime() <= now + 3600000);
		// The next-hour start falls within an hour after now and on a whole minute of epoch time.
		assertEquals(0, next.getTime() % 60000);

		task.setStartHour((byte) 5);
		GregorianCalendar at = new GregorianCalendar();
		at.setTime(task.getStartDate());
		assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		// Hour 5 must give 05:00 local time, no earlier than an hour before now and no later than
		// a day after now.
		assertTrue(at.getTimeInMillis() > now - 3600000 && at.getTimeInMillis() <= now + 24 * 3600000);
	}
}
