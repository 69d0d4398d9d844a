package pl.welrelix.util.quartz;

import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

/**
 * Convenience abstract class for implementing Jobs which are going to be
 * stopped by an external call. This class guarantees that execute() method is
 * not run concurrently.
 * 
 */
public abstract class ObservableJob implements StatefulJob {
	/** indicator whether the job is (being) executed */
	private volatile boolean isExecuting = false;

	/** indicator whether the job is (being) stopped */
	private volatile boolean stopped = false;

	@Override
	public final synchronized void execute(JobExecutionContext context) {
		// Because execute() is synchronized on the job instance, a second call on the same
		// instance waits here until the first returns.
		try {
			isExecuting = true;
			executeInternal(context);
		} finally {
			// Cleared in finally so that an exception from executeInternal does not leave the job
			// reported as running.
			isExecuting = false;
		}
	}

	/**
	 * Implemented method of Job which is executed maximum once at one moment.
	 * Use this method instead of the standard Job.execute() method and always
	 * check whether the job is stopped before executing heavy commands.
	 * 
	 * @param context
	 *            job's context
	 */
	protected abstract void executeInternal(JobExecutionContext context);

	/**
	 * Checks whether the job is already executing.
	 * 
	 * @return true if the job is executing, false otherwise
	 */
	public boolean isExecuting() {
		return isExecuting;
	}

	/**
	 * Method called from outside which informs the job that it should stop.
	 */
	public void stop() {
		// Not synchronized, so it can be called while execute() holds the lock; the flag is never
		// reset, so once stopped the instance stays stopped.
		stopped = true;
	}

	/**
	 * Method checks whether the job is stopped from outside. Use this method in
	 * the executeInternal().
	 * 
	 * @return true if the job has been stopped, false otherwise
	 */
	protected final boolean isStopped() {
		return stopped;
	}

}
