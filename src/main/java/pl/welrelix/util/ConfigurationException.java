package pl.welrelix.util;

/**
 * Thrown when a configuration file cannot be read or parsed.
 */
public class ConfigurationException extends Exception {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -3870215684310520174L;

	/**
	 * @param cause
	 *            the error that made the configuration fail
	 */
	public ConfigurationException(Throwable cause) {
		// With a cause, the message is the cause's toString().
		super(cause);
	}
}
