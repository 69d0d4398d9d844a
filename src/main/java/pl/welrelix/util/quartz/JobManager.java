package pl.welrelix.util.quartz;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class JobManager {

	private static final Logger logger = Logger.getLogger(JobManager.class);

	/** Quartz scheduler factory */
	private SchedulerFactory schedFact = null;

	/** Quartz scheduler */
	private Scheduler scheduler;

	/**
	 * Schedules given job on given trigger.
	 * 
	 * @param jobDetail
	 *            job details
	 * @param trigger
	 *            job trigger
	 * @throws SchedulerException
	 *             exception
	 */
	public synchronized void scheduleJob(final JobDetail jobDetail,
			final Trigger trigger) throws SchedulerException {
		this.scheduler.scheduleJob(jobDetail, trigger);
	}

	/**
	 * Unschedules job associated with given trigger.
	 * 
	 * @param trigger
	 *            trigger
	 * @throws SchedulerException
	 *             exception
	 */
	public synchronized void unscheduleJob(final Trigger trigger)
			throws SchedulerException {
		// Unscheduling goes by the trigger's name and group, so any trigger with the same name and
		// group removes the same entry.
		this.scheduler.unscheduleJob(trigger.getName(), trigger.getGroup());
	}

	/**
	 * Stops all executing jobs and shuts down scheduler.
	 * 
	 * @throws SchedulerException
	 *             exception
	 */
	public synchronized void stopAll() throws SchedulerException {
		// stops all executing jobs
		final List executingJobs = scheduler.getCurrentlyExecutingJobs();
		for (Object jobO : executingJobs) {
			JobExecutionContext c = (JobExecutionContext) jobO;
			// Every job that is executing must extend ObservableJob, or this cast throws
			// ClassCastException and the scheduler is never shut down.
			ObservableJob job = (ObservableJob) c.getJobInstance();
			// Only jobs flagged as running are asked to stop; stop() sets a flag that the job
			// itself must poll, so nothing is interrupted here.
			if (job.isExecuting()) {
				logger.info("Stopping job " + c.getJobDetail().getFullName()
						+ " which is now running for " + c.getJobRunTime()
						+ " ms");
				// The shutdown that follows waits for running jobs to finish, so a job that never
				// checks isStopped() keeps stopAll() blocked.
				job.stop();
			}
		}
		// stops scheduler
		this.scheduler.shutdown(true);
	}

	/**
	 * Starts scheduler.
	 * 
	 * @throws SchedulerException
	 *             exception
	 */
	public void startScheduler() throws SchedulerException {
		this.scheduler.start();
	}

	/**
	 * Constructor.
	 * 
	 * @param properties
	 *            scheduler configuration properties
	 * @throws SchedulerException
	 *             exception
	 */
	public JobManager(Properties properties) throws SchedulerException {
		// creating a scheduler
		schedFact = new StdSchedulerFactory(properties);
		// The scheduler is created in standby; nothing fires until startScheduler() is called.
		this.scheduler = schedFact.getScheduler();
	}

	/**
	 * Default constructor.
	 * 
	 * @throws SchedulerException
	 *             exception
	 */
	public JobManager() throws SchedulerException {
		// With no properties, StdSchedulerFactory reads its configuration from the usual
		// quartz.properties lookup.
		schedFact = new StdSchedulerFactory();
		this.scheduler = schedFact.getScheduler();
	}

	/**
	 * Adds given properties to scheduler context.
	 * 
	 * @param map
	 *            map of properties
	 * @throws SchedulerException
	 *             exception
	 */
	public void addToSchedulerContext(Map map) throws SchedulerException {
		// Entries are shared by every job run through this scheduler, and an existing key is
		// overwritten.
		SchedulerContext sc = scheduler.getContext();
		sc.putAll(map);
	}
}
