/*
 * Builds a JobManager over an in-memory Quartz scheduler with a two-thread pool and starts it. The
 * first test fires CountingJob every 50 ms, waits for runs, unschedules the trigger and checks
 * that the count then stays fixed. The second test fires StoppableJob once, waits until it is
 * running and calls stopAll. It expects the job to have seen isStopped() and the scheduler to
 * refuse a restart.
 */
package pl.welrelix.util.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;

public class JobManagerTest {

	/** Counts its runs. */
	public static class CountingJob extends ObservableJob {
		static final AtomicInteger runs = new AtomicInteger();

		@Override
		protected void executeInternal(JobExecutionContext context) {
			runs.incrementAndGet();
		}
	}

	/** Runs until it is asked to stop. */
	public static class StoppableJob extends ObservableJob {
		static final CountDownLatch started = new CountDownLatch(1);
		/**
		 * volatile because the job's worker thread writes it and the test thread reads it.
		 */
		static volatile boolean stopSeen;

		@Override
		protected void executeInternal(JobExecutionContext context) {
			started.countDown();
			// The loop is bounded at 1000 × 10 ms = 10 s, so the job finishes even if it is never
			// stopped.
			for (int i = 0; i < 1000 && !isStopped(); i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
			// Records whether the loop ended because of the stop request rather than the time
			// limit.
			stopSeen = isStopped();
		}
	}

	private JobManager manager(String name) throws SchedulerException {
		Properties props = new Properties();
		// Each test passes its own scheduler instance name.
		props.setProperty("org.quartz.scheduler.instanceName", name);
		// Stops Quartz from checking for updates over the network at startup.
		props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		props.setProperty("org.quartz.threadPool.threadCount", "2");
		props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		JobManager manager = new JobManager(props);
		manager.startScheduler();
		return manager;
	}

	@Test
	public void scheduledJobRunsUntilUnscheduled() throws Exception {
		JobManager manager = manager("counting");
		// Repeats without end, every 50 ms.
		SimpleTrigger trigger = new SimpleTrigger("every", "test", SimpleTrigger.REPEAT_INDEFINITELY, 50);
		manager.scheduleJob(new JobDetail("count", "test", CountingJob.class), trigger);
		for (int i = 0; i < 1000 && CountingJob.runs.get() < 2; i++)
			Thread.sleep(10);
		assertTrue(CountingJob.runs.get() >= 2);
		manager.unscheduleJob(trigger);
		// The pause lets a run that is already firing finish before the count is sampled; the
		// count must then stay the same over the next 300 ms, six periods.
		Thread.sleep(100);
		int runs = CountingJob.runs.get();
		Thread.sleep(300);
		assertEquals(runs, CountingJob.runs.get());
		manager.stopAll();
	}

	@Test
	public void stopAllStopsRunningJobAndScheduler() throws Exception {
		JobManager manager = manager("stoppable");
		// A trigger with no repeat settings fires once, right away.
		manager.scheduleJob(new JobDetail("loop", "test", StoppableJob.class), new SimpleTrigger("once", "test"));
		assertTrue(StoppableJob.started.await(10, TimeUnit.SECONDS));
		manager.stopAll();
		// Checking right after stopAll depends on stopAll waiting until the job has set stopSeen.
		assertTrue(StoppableJob.stopSeen);
		try {
			manager.startScheduler();
			fail();
		} catch (SchedulerException e) {
			// expected: a scheduler that was shut down cannot start again
		}
	}
}
