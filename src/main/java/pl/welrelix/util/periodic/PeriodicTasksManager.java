package pl.welrelix.util.periodic;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;

/**
 * Manages periodic tasks set.
 * Main targets:
 * - reading configuration from XML file and setting tasks values
 * - scheduling instances of ConfigurableTimerTask using java.util.Timer facility
 */
public class PeriodicTasksManager {

	/** Log4j logger. */
	private static final Logger logger = Logger.getLogger(PeriodicTasksManager.class);

	/** list of defined timer tasks */
	private List<ConfigurableTimerTask> tasks = new ArrayList<ConfigurableTimerTask>();
	
	/** map of defined timers with unique id */
	private Map<String,Timer> timers = new HashMap<String,Timer>();
	
	/**
	 * Creates task manager, but does not load or execute tasks.
	 */
	public PeriodicTasksManager() {
	}

	/**
	 * Loads tasks specified in given configuration, without starting them.
	 * @throws Exception exceptions occuring during creating {@link Digester}, parsing configuration file
	 * and configuring tasks
	 */
	public PeriodicTasksManager(InputStream configStream) throws Exception {
		this(configStream, null);
	}

	/**
	 * Loads tasks specified in given configuration, without starting them.
	 * @param extraObject information passed to tasks
	 * @throws Exception exceptions occuring during creating {@link Digester}, parsing configuration file
	 * and configuring tasks
	 */
	public PeriodicTasksManager(InputStream configStream, Object extraObject) throws Exception {
		this(configStream, extraObject, false);
	}

	/**
	 * All tasks are loaded and configured first, so a configuration error aborts before any Timer
	 * is created.
	 */
	public PeriodicTasksManager(InputStream configStream, Object extraObject, boolean startTasks) throws Exception {
		loadTasks(configStream, extraObject);
	
		if (startTasks)
			startTasks();
	}

	/**
	 * Starts tasks.
	 * This method should be run after {@link #loadTasks(InputStream, Object)}
	 * @throws Exception exceptions that occuring during creating {@link Timer} initialization
	 */
	public void startTasks() throws Exception {
		logger.info("Starting periodic tasks...");
		for (ConfigurableTimerTask task : tasks) {
			// Start-up executions run one after another in the caller's thread, before any
			// scheduling.
			if (task.isExecuteOnStart()) {
				try {
					task.run();
				} catch (Exception e) {
					logger.error("Error while executing task!", e);
				}
			}
		}
		
		// Tasks with the same timerId share one Timer thread, so their executions never overlap
		// and a slow task delays the others.
		for (ConfigurableTimerTask task : tasks) {
			Timer timer=timers.get(task.getTimerId());
			if (timer==null) {
				timer=new Timer();
				timers.put(task.getTimerId(),timer);
			}
			// A TimerTask can be scheduled only once, so a second startTasks call throws
			// IllegalStateException. The period must also be positive; if it is not, the Timers
			// already started are cancelled before the exception goes on.
			try {
				timer.scheduleAtFixedRate(task, task.getStartDate(), task.getPeriod());
			} catch (IllegalArgumentException e) {
				for (Timer started : timers.values())
					started.cancel();
				throw e;
			}
		}
	}

	/**
	 * Loads tasks from configuration file.
	 * After this method, method {@link #startTasks()} should be executed to actually start tasks.
	 * @param configStream XML with tasks
	 * @param extraObject extra object to pass to task
	 */
	public void loadTasks(InputStream configStream, Object extraObject) throws Exception {
		logger.info("Loading periodic tasks...");
		Digester digester = new Digester();
		digester.setValidating(false);
		// External entities are disabled so the configuration XML cannot pull in outside files or
		// URLs.
		digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
		digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		String typeName="periodic-task";
		// The root element periodic-tasks creates the list. Each periodic-task element creates a
		// task whose attributes are copied to matching bean properties such as period, startHour
		// or logicClass.
		digester.addObjectCreate(typeName + "s", ArrayList.class);
		digester.addObjectCreate(typeName + "s/" + typeName, ConfigurableTimerTask.class);
		digester.addSetProperties(typeName + "s/" + typeName);

		// These three attributes go through setters taking a String, which handle the "yes"
		// parsing and the empty timerId.
		digester.addCallMethod(typeName + "s/" + typeName, "setExecuteOnExit", 1);
		digester.addCallParam(typeName + "s/" + typeName, 0, "executeOnExit");
		digester.addCallMethod(typeName + "s/" + typeName, "setExecuteOnStart", 1);
		digester.addCallParam(typeName + "s/" + typeName, 0, "executeOnStart");
		digester.addCallMethod(typeName + "s/" + typeName, "setTimerId", 1);
		digester.addCallParam(typeName + "s/" + typeName, 0, "timerId");

		// The name and value child elements become the two addProperty arguments.
		digester.addCallMethod(typeName + "s/" + typeName + "/properties/property", "addProperty", 2);
		digester.addCallParam(typeName + "s/" + typeName + "/properties/property/name", 0);
		digester.addCallParam(typeName + "s/" + typeName + "/properties/property/value", 1);
		digester.addSetNext(typeName + "s/" + typeName, "add");

		// The parsed root list replaces any earlier tasks. Configuring happens only after parsing,
		// so every property has been added by then.
		tasks = (List<ConfigurableTimerTask>) digester.parse(configStream);
		for (Iterator<ConfigurableTimerTask> iter = tasks.iterator(); iter.hasNext();) {
			ConfigurableTimerTask task = iter.next();
			task.configure(extraObject);
		}
	}

	/** Stops all periodic tasks and executes task on exit. */
	public void stopTasks() {
		for(Iterator<Timer> iter=timers.values().iterator();iter.hasNext();){
			Timer t=iter.next();
			// Cancelling stops further runs; it does not wait for a running execution to finish.
			t.cancel();
		}
		
		for (Iterator<ConfigurableTimerTask> iter = tasks.iterator(); iter.hasNext();) {
			ConfigurableTimerTask task = iter.next();
			if (task.isExecuteOnExit()) {
				task.run();
			}
		}
		logger.info("Periodic tasks stopped...");
	}

	public void setTasks(List<ConfigurableTimerTask> tasks) {
		// The list is filled in place and nothing is scheduled here.
		this.tasks.clear();
		this.tasks.addAll(tasks);
	}
}
