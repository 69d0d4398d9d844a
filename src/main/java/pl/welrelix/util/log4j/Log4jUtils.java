/*
 * Loads a Log4j properties file from a given directory if it exists and re-reads it every
 * configReloadTime milliseconds. When debug logging is enabled, it then logs each file appender's
 * logger, name and absolute path.
 */
package pl.welrelix.util.log4j;

import java.io.File;
import java.util.Enumeration;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4jUtils {

	private static final Logger logger = Logger.getLogger(Log4jUtils.class);

	public static void configureLogging(String configFileName, String configFilePath, int configReloadTime) {
		String loggingConfigPath = configFilePath + File.separator + configFileName;
		// When the file is missing, nothing is configured and no error is raised, so Log4j keeps
		// whatever configuration it already had.
		if (new File(loggingConfigPath).exists())
			PropertyConfigurator.configureAndWatch(loggingConfigPath, configReloadTime);
		if (logger.isDebugEnabled()) {
			debugFileLoggersDetails();
		}
	}

	/** Debugs information about appenders using Log4j. */
	@SuppressWarnings("unchecked")
	private static void debugFileLoggersDetails() {
		Enumeration loggers = LogManager.getCurrentLoggers();
		logger.debug("Listing all configured file appenders:");
		while (loggers.hasMoreElements()) {
			Logger currentLogger = (Logger) loggers.nextElement();
			Enumeration appenders = currentLogger.getAllAppenders();
			while (appenders.hasMoreElements()) {
				Object appenderO = appenders.nextElement();
				if (appenderO instanceof FileAppender) {
					FileAppender appender = (FileAppender) appenderO;
					String name = appender.getName();
					String file = appender.getFile();
					// getFile may return a relative path, and resolving it against the working
					// directory shows where output really goes: logs/app.log run from /srv becomes
					// /srv/logs/app.log.
					File f = new File(file);
					String path = f.getAbsolutePath();
					logger.debug("Logger/Appender '" + currentLogger.getName() + "/" + name + "': " + path + " (" + file
							+ ")");
				}
			}
		}
		logger.debug("Listing all configured file appenders finished!");
	}
}
