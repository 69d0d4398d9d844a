package pl.welrelix.util.periodic;

import java.util.Properties;

/**
 * Logics for scheduleable timer task.
 */
public abstract class ConfigurableTimerTaskLogic implements Runnable {

	/** Passes extra object to logic's configuration. */
	public abstract void configure(Object extraObject, Properties properties) throws Exception;

	/** Performs task action. */
	@Override
	public abstract void run();

}
