package pl.welrelix.util.periodic;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Periodic task that is executed at specific time interval.
 */
public class ConfigurableTimerTask extends TimerTask {

	/** Default timer name. */
	private static final String DEFAULT_TIMER_ID = "DefaultTimer";

	/** Log4j logger. */
	private static final Logger logger = Logger.getLogger(ConfigurableTimerTask.class);

	/** Task logic to run. */
	private ConfigurableTimerTaskLogic logic = null;

	/** Special start hour constant: start next full hour. */
	public static final byte START_HOUR_NEXT_HOUR = -2;
	/** Special start hour constant: start now. */
	public static final byte START_HOUR_NOW = -1;

	/** Time in milliseconds between successive task executions. */
	private long period;

	/**
	 * When to start first to execute the first task (0-23). -1 means now, -2 means next full hour.
	 */
	private byte startHour;

	/** If the task should be executed (once) on start. */
	private boolean executeOnStart = false;

	/** If the task should be executed (once) on exit. */
	private boolean executeOnExit = false;

	/** Map of task logic properties. */
	private Properties properties = new Properties();

	/** Identifier of timer to which the task should be added. */
	private String timerId = DEFAULT_TIMER_ID;

	/** How many times the task was executed. */
	private int executionNo = 0;

	/**
	 * Passes extra object to logic configuration method. Extra object is additional information
	 * about application environment. This information will be accessible by all tasks in the
	 * application.
	 */
	public void configure(Object extraObject) throws Exception {
		// logic is null until setLogicClass has been called, so configuring before that throws
		// NullPointerException.
		logic.configure(extraObject, properties);
	}

	/**
	 * Sets task property. Properties are passed to logical task content using
	 * {@link #configure(Object)} method.
	 * 
	 * @param name
	 * @param value
	 */
	public void addProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	/** Gets time in milliseconds between successive task executions. */
	public long getPeriod() {
		return period;
	}

	/**
	 * Milliseconds; used both as the Timer rate and, for START_HOUR_NOW, as the delay before the
	 * first run.
	 */
	public void setPeriod(long period) {
		this.period = period;
	}

	/** Determines when to start first to execute the first task */
	public byte getStartHour() {
		return startHour;
	}

	/**
	 * Sets when to start first to execute the first task. This value may be -1 for now, -2 for
	 * next full hour or hour value, for example 0 for midnight.
	 */
	public void setStartHour(byte startHour) {
		this.startHour = startHour;
	}

	/** Gets first execution time for this task. */
	public Date getStartDate() {
		byte startHourLocal = getStartHour();
		GregorianCalendar c = new GregorianCalendar();
		switch (startHourLocal) {
		case START_HOUR_NEXT_HOUR:
			c.set(GregorianCalendar.MINUTE, 0);
			c.set(GregorianCalendar.SECOND, 0);
			c.set(GregorianCalendar.MILLISECOND, 0);
			// Under the calendar's default lenient mode, hour 24 rolls over, so at 23:40 this
			// gives 00:00 the next day.
			c.set(GregorianCalendar.HOUR_OF_DAY, c.get(GregorianCalendar.HOUR_OF_DAY) + 1);
			break;
		case START_HOUR_NOW: // now
			// "Now" means one period from now. The int cast requires a period of at most
			// Integer.MAX_VALUE ms, about 24.8 days.
			c.add(GregorianCalendar.MILLISECOND, (int) period);
			break;
		default: // given hour
			c.set(GregorianCalendar.MINUTE, 0);
			c.set(GregorianCalendar.SECOND, 0);
			c.set(GregorianCalendar.MILLISECOND, 0);
			// At 14:20 with startHour 6 the first run is tomorrow at 06:00. When the current hour
			// equals startHour, today's full hour is kept even though it has already passed.
			if (c.get(GregorianCalendar.HOUR_OF_DAY) > startHourLocal) {
				c.add(GregorianCalendar.DAY_OF_YEAR, 1);
			}
			c.set(GregorianCalendar.HOUR_OF_DAY, startHourLocal);
			break;
		}
		return c.getTime();
	}

	/**
	 * Executes task logic. When exception is intercepted, it is logged with logger, and then no
	 * exception is propagated out of this method. Executions do not overlap: the run on exit waits
	 * for a run that its Timer has already started.
	 */
	@Override
	public synchronized void run() {
		try {
			// executionNo is pre-incremented, so the first run logs 1.
			logger.debug("[Timer: " + timerId + "] Starting execution no " + ++executionNo + " of task "
					+ logic.getClass().getName());
			logic.run();
			logger.debug("[Timer: " + timerId + "] Finished execution no " + executionNo + " of task "
					+ logic.getClass().getName());
		} catch (Exception e) {
			logger.fatal("[Timer: " + timerId + "] Exception occured while executing task " + logic.getClass().getName(),
					e);
		}
	}

	/**
	 * Sets task logic class. The class must be {@link ConfigurableTimerTaskLogic} sublclass with
	 * empty constructor to work properly.
	 */
	public void setLogicClass(String logicClass) {
		try {
			// The class needs a public no-argument constructor. Every failure, including a wrong
			// type, is rethrown unchecked.
			logic = (ConfigurableTimerTaskLogic) Class.forName(logicClass).newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Checks if the task is executed when application exits gracefully. */
	public boolean isExecuteOnExit() {
		return executeOnExit;
	}

	/**
	 * Sets if the task will be executed when application exists gracefully. This behavior may be
	 * used in job scheduling to get another chance of execution.
	 */
	public void setExecuteOnExit(String executeOnExit) {
		// Only the exact string "yes" enables this; null, "Yes" or "true" leave it false.
		this.executeOnExit = "yes".equals(executeOnExit);
	}

	/** Checks if the task is executed when application is started. */
	public boolean isExecuteOnStart() {
		return executeOnStart;
	}

	/**
	 * Sets if the task will be executed when application is started. This behavior may be used in
	 * job scheduling to get another chance of execution.
	 */
	public void setExecuteOnStart(String executeOnStart) {
		this.executeOnStart = "yes".equals(executeOnStart);
	}

	/** Gets logic instance linked with this periodic task. */
	public ConfigurableTimerTaskLogic getLogic() {
		return logic;
	}

	/** Gets Id of timer to which the task should be added. */
	public String getTimerId() {
		return timerId;
	}

	/**
	 * Sets Id of timer to which the task should be added. Tasks with the same Id are scheduled on
	 * the same timer. When given Id is null or empty string, the current Id (by default
	 * {@link #DEFAULT_TIMER_ID}) is kept.
	 */
	public void setTimerId(String timerId) {
		if (timerId == null || timerId.length() == 0)
			return;
		this.timerId = timerId;
	}
}
