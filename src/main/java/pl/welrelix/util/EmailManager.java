package pl.welrelix.util;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

/**
 * Utility class to verify if given string is a valid mail address and to
 * prepare e-mail messages.
 * 
 */
public class EmailManager {
	/**
	 * Log4j logger used by this class.
	 */
	private static final Logger logger = Logger.getLogger(EmailManager.class);

	private static final String DOT = ".";
	private static final String AT = "@";

	/**
	 * Properties object used by <code>EmailManager</code>.
	 * 
	 */
	private static Properties props = null;

	/**
	 * static String used in <code>props</code> identifying the host to set in
	 * the mail message.
	 */
	public static final String INIT_SMTP_HOST = "smtp.host";

	/**
	 * static String used in <code>props</code> identifying the port to set in
	 * the mail message.
	 */
	public static final String INIT_SMTP_PORT = "smtp.port";

	/**
	 * static String used in <code>props</code> identifying the web site e-mail
	 * address.
	 */
	public static final String INIT_WEB_FROM_MAIL = "from.web.mail";

	/**
	 * static String used in <code>props</code>, optional, names the web site,
	 * used in e-mail as description.
	 */
	public static final String INIT_WEB_FROM_NAME = "from.web.name";

	/**
	 * static String used in <code>props</code>, identifying the password of the
	 * authorization part of the mail message.
	 */
	public static final String INIT_MAIL_SERVER_PASSWORD = "smtp.host.password";

	/**
	 * static String used in <code>props</code>, identifying the username for
	 * authorization part of the mail message.
	 */
	public static final String INIT_MAIL_SERVER_USERNAME = "smtp.host.username";

	/**
	 * static String used in <code>props</code>, identifying the authorization
	 * part of the mail message.
	 */
	public static final String INIT_MAIL_SERVER_AUTH = "smtp.host.authorization";

	/**
	 * static String used in <code>props</code>, identifying the encoding of the
	 * mail message.
	 */
	public static final String INIT_MESSAGE_ENCODING = "smtp.message.encoding";

	/**
	 * static String used in <code>props</code>, indicates whether STARTTLS
	 * should be enabled in the mail session.
	 */
	public static final String INIT_STARTTLS_ENABLE = "mail.smtp.starttls.enable";

	/**
	 * Sets properties used by <code>EmailManager</code>.
	 * 
	 * @param properties
	 */
	public static void setProperties(Properties properties) {
		// Properties are static and shared by all callers; the map is used as given, not copied.
		props = properties;
	}

	/**
	 * Sets properties used by <code>EmailManager</code>.
	 * 
	 * @param smtpHost
	 * @param smtpAuth
	 * @param smtpPassword
	 * @param smtpUsername
	 * @param smtpMessageEncoding
	 * @param smtpPort
	 * @param fromMail
	 * @param startTls
	 */
	public static void setProperties(String smtpHost, boolean smtpAuth, String smtpPassword, String smtpUsername,
			String smtpMessageEncoding, int smtpPort, String fromMail, String startTls) {
		// Each call replaces all settings; Properties.setProperty throws on a null value, so every
		// argument here must be non-null.
		props = new Properties();
		props.setProperty(INIT_SMTP_HOST, smtpHost);
		props.setProperty(INIT_MAIL_SERVER_AUTH, String.valueOf(smtpAuth));
		props.setProperty(INIT_MAIL_SERVER_PASSWORD, smtpPassword);
		props.setProperty(INIT_MAIL_SERVER_USERNAME, smtpUsername);
		props.setProperty(INIT_MESSAGE_ENCODING, smtpMessageEncoding);
		props.setProperty(INIT_SMTP_PORT, String.valueOf(smtpPort));
		props.setProperty(INIT_WEB_FROM_MAIL, fromMail);
		props.setProperty(INIT_STARTTLS_ENABLE, startTls);
	}

	/**
	 * Sets properties used by <code>EmailManager</code>.
	 * 
	 * @param smtpHost
	 * @param smtpAuth
	 * @param smtpPassword
	 * @param smtpUsername
	 * @param smtpMessageEncoding
	 * @param smtpPort
	 * @param fromMail
	 * @param startTls
	 * @param fromName
	 */
	public static void setProperties(String smtpHost, boolean smtpAuth, String smtpPassword, String smtpUsername,
			String smtpMessageEncoding, int smtpPort, String fromMail, String startTls, String fromName) {
		setProperties(smtpHost, smtpAuth, smtpPassword, smtpUsername, smtpMessageEncoding, smtpPort, fromMail, startTls);
		// The sender name is applied after the base settings so it survives their reset of the
		// properties.
		props.setProperty(INIT_WEB_FROM_NAME, fromName);
	}

	/**
	 * Checks if given string is a valid e-mail address.
	 * 
	 * @param email
	 * @return <code>true</code> if given email address is valid.
	 */
	public static boolean isEmailValid(String email) {
		if (email == null)
			return false;

		int indexOfAT = email.indexOf(AT);
		if (indexOfAT < 0)
			return false;

		// At least one character must follow the at sign, e.g. "a@b" passes this check with length
		// 3 and index 1.
		if (email.length() < indexOfAT + 2)
			return false;

		// The dot must appear at least two characters after the at sign, so "a@.com" is rejected
		// here.
		if (email.substring(indexOfAT + 2).indexOf(DOT) < 0)
			return false;

		if (email.lastIndexOf(DOT) == email.length() - 1)
			return false;

		if (email.indexOf(DOT + DOT) != -1)
			return false;

		try {
			// The hand-written checks run first; InternetAddress parsing then rejects what remains
			// malformed.
			new InternetAddress(email);
		} catch (AddressException e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns e-mail object instance configured with the mail server settings
	 * and sender. The properties have to be initialized before calling this
	 * method. Next properties are included:
	 * <code>INIT_SMTP_HOST, INIT_WEB_FROM_MAIL, INIT_MAIL_SERVER_PASSWORD,
	 * INIT_MAIL_SERVER_USERNAME, INIT_MESSAGE_ENCODING</code>
	 * 
	 * @return e-mail object instance.
	 * @throws EmailException
	 */
	public static SimpleEmail getSimpleEmailMessage() throws EmailException {

		// Messages cannot be built before one of the setProperties methods has run.
		if (props == null)
			throw new EmailException("E-mail sending mechanism is not configured!");

		SimpleEmail email = new SimpleEmail();
		email.setCharset(getMessageEncoding());

		/*
		 * set up the mail server
		 */
		email.setHostName(props.getProperty(INIT_SMTP_HOST));

		/*
		 * The port is optional; a missing or invalid value leaves the default
		 * port.
		 */
		try {
			// A missing or non-numeric port throws a runtime exception that is swallowed, keeping
			// the library default.
			int port = Integer.parseInt(props.getProperty(INIT_SMTP_PORT));
			email.setSmtpPort(port);
		} catch (RuntimeException e) {
			// ignore property INIT_SMTP_PORT
		}

		// The authorization flag must be present, since trim on a missing value fails; any value
		// other than "true" disables authentication.
		if (Boolean.valueOf(props.getProperty(INIT_MAIL_SERVER_AUTH).trim())) {
			email.setAuthenticator(new DefaultAuthenticator(props.getProperty(INIT_MAIL_SERVER_USERNAME), props
					.getProperty(INIT_MAIL_SERVER_PASSWORD)));
		}

		Session session = email.getMailSession();
		if (session != null) {
			Properties sessionProperties = session.getProperties();
			String initStartTLS = props.getProperty(INIT_STARTTLS_ENABLE);
			if (StringUtils.isNotEmpty(initStartTLS)) {
				// STARTTLS is set on the session only when configured with a non-empty value.
				sessionProperties.put("mail.smtp.starttls.enable", initStartTLS);
			}
		}

		/*
		 * set up who the mail should be sent from
		 */
		if (StringUtils.isEmpty(props.getProperty(INIT_WEB_FROM_NAME))) {
			email.setFrom(props.getProperty(INIT_WEB_FROM_MAIL));
		} else {
			email.setFrom(props.getProperty(INIT_WEB_FROM_MAIL), props.getProperty(INIT_WEB_FROM_NAME));
		}

		return email;
	}

	/**
	 * Returns e-mail message encoding.
	 * 
	 * @return e-mail message encoding.
	 */
	public static String getMessageEncoding() {
		// Calling this before configuration fails, because props is still null.
		return props.getProperty(INIT_MESSAGE_ENCODING);
	}

}
