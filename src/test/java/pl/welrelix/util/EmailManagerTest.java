/*
 * Checks EmailManager's static address validation and how its static settings shape the
 * SimpleEmail it builds. The settings can be given either as separate values or as a Properties
 * object. Because they are static, each setProperties call replaces the state the next
 * getSimpleEmailMessage reads, so the order of calls in the test matters.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.junit.Test;

public class EmailManagerTest {

	@Test
	public void emailAddressRules() {
		assertTrue(EmailManager.isEmailValid("reader@library.example.org"));
		// The rejected forms are a null address, no @, an empty domain, a domain starting with a
		// dot, a domain without a dot, a trailing dot, an empty domain label and a space in the
		// local part.
		for (String bad : new String[] { null, "reader.example.org", "a@", "a@.com", "a@b", "a@b.com.", "a@b..com",
				"a b@c.com" })
			assertFalse(bad, EmailManager.isEmailValid(bad));
	}

	@Test
	public void messageCarriesConfiguredSettings() throws Exception {
		// With no settings at all, building a message fails with EmailException.
		EmailManager.setProperties((Properties) null);
		try {
			EmailManager.getSimpleEmailMessage();
			fail();
		} catch (EmailException e) {
			// expected
		}

		// Explicit settings carry through to the message: host, port, sender address and name, and
		// the auth and STARTTLS session flags checked below.
		EmailManager.setProperties("smtp.example.org", true, "pw", "user", "UTF-8", 2525, "from@example.org", "true",
				"Library");
		SimpleEmail email = EmailManager.getSimpleEmailMessage();
		assertEquals("smtp.example.org", email.getHostName());
		assertEquals("2525", email.getSmtpPort());
		assertEquals("from@example.org", email.getFromAddress().getAddress());
		assertEquals("Library", email.getFromAddress().getPersonal());
		Properties session = email.getMailSession().getProperties();
		assertEquals("true", session.getProperty("mail.smtp.auth"));
		assertEquals("true", session.getProperty("mail.smtp.starttls.enable"));

		Properties props = new Properties();
		props.setProperty(EmailManager.INIT_SMTP_HOST, "mail.example.org");
		props.setProperty(EmailManager.INIT_MAIL_SERVER_AUTH, "no");
		props.setProperty(EmailManager.INIT_MESSAGE_ENCODING, "ISO-8859-2");
		// The port text cannot be parsed, and no sender name or STARTTLS value is given, so the
		// fallbacks checked below apply.
		props.setProperty(EmailManager.INIT_SMTP_PORT, "not a number");
		props.setProperty(EmailManager.INIT_WEB_FROM_MAIL, "noreply@example.org");
		EmailManager.setProperties(props);
		email = EmailManager.getSimpleEmailMessage();
		// The unparsable port falls back to 25.
		assertEquals("25", email.getSmtpPort());
		// No sender name was set, so the from address has no personal part.
		assertNull(email.getFromAddress().getPersonal());
		session = email.getMailSession().getProperties();
		// An auth value of "no" leaves mail.smtp.auth out of the session, while STARTTLS is still
		// set, to "false".
		assertNull(session.getProperty("mail.smtp.auth"));
		assertEquals("false", session.getProperty("mail.smtp.starttls.enable"));
	}
}
