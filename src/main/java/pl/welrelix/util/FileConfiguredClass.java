package pl.welrelix.util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.log4j.Logger;

/**
 * Abstract class that contains a method useful for classes that uses config
 * file, watching the files for modifications.
 * 
 * @param <E>
 *            type of the objectes that represents elements of the
 *            configuration.
 */
public abstract class FileConfiguredClass<E> {

	public static final String CUSTOM_SUFFIX = "-custom";

	/**
	 * Base configuration file to read.
	 */
	private File baseConfigFile = null;

	/**
	 * Map of files, and dates to watch for changes.
	 */
	private Map<File, Long> updateFiles = new HashMap<File, Long>();

	/**
	 * Additional parameter which can be set in configuration method for
	 * filtering propere configuration element in inheriting classes.
	 *
	 */
	private String additionalParameter = null;

	/**
	 * Reads configuration. The base config file is watched so that the
	 * configuration can be reloaded when it changes.
	 *
	 * @param configFilePath
	 *            path to configuration file
	 * @throws ConfigurationException
	 *             when configuration failed
	 */
	public final synchronized void setConfiguration(String configFilePath)
			throws ConfigurationException {

		File file = new File(configFilePath);
		try {

			// Items are loaded and applied before the file is recorded, so a failed load leaves
			// the previous base file and watch times unchanged.
			Collection<E> configurationItems = loadElementsFromFile(file);
			setConfiguration(configurationItems);
		} catch (FactoryConfigurationError e) {
			throw new ConfigurationException(e);
		}

		this.baseConfigFile = file;
		// Recording the modification time here means a reload is triggered only by changes made
		// after this load.
		updateFiles.put(file, new Long(file.lastModified()));
	}

	/**
	 * Updates configuration based on watched configuration files. If any
	 * change in such file have been detected updateng proces is started.
	 *
	 */
	protected final void updateConfiguration() {

		if (filesModified()) {

			try {
				// Any change in any watched file reloads from the base file only; extra files are
				// expected to be re-added by the loading code.
				setConfiguration(this.baseConfigFile.getPath());
			} catch (ConfigurationException e) {

				// Reload errors are logged, not thrown, so the old configuration stays active and
				// the same change is retried on the next check.
				Logger.getRootLogger().error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Checks if any of watchable files has been modified since last check.
	 *
	 * @return if files in map <code>updateFiles</code> have been modified since
	 *         last check.
	 */
	private synchronized boolean filesModified() {
		Iterator<File> iter = updateFiles.keySet().iterator();
		while (iter.hasNext()) {
			File f = iter.next();
			Long date = updateFiles.get(f);
			// Any difference, including a time that went backwards or a file that vanished, counts
			// as a modification.
			if (f.lastModified() != date.longValue()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds given <code>file</code> to watcher list.
	 *
	 * @param file
	 *            file to watch for
	 */
	protected final void addFileToWatch(File file) {
		updateFiles.put(file, new Long(file.lastModified()));
	}

	/**
	 * Sets configuration of this object based on given configuration items.
	 *
	 * @param configurationItems
	 * @throws ConfigurationException
	 */
	protected abstract void setConfiguration(
			Collection<E> configurationItems) throws ConfigurationException;

	/**
	 * Loads given items from file.
	 *
	 * @param configFile
	 *            configuration file
	 * @return list of elements of the configuration
	 * @throws ConfigurationException
	 */
	protected abstract Collection<E> loadElementsFromFile(File configFile)
			throws ConfigurationException;

	/**
	 * Sets additional parameter used in configuration item retrieving.
	 * 
	 * @param additionalParameter
	 */
	protected final void setAdditionalParameter(String additionalParameter) {
		this.additionalParameter = additionalParameter;
	}

	/**
	 * @return additional parameter used in configuration item retrieving
	 */
	protected final String getAdditionalParameter() {
		return this.additionalParameter;
	}
}
