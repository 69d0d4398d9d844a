/*
 * Writes a log4j.properties file that routes pl.welrelix loggers to a FileAppender in a temporary
 * folder, and loads it through Log4jUtils.configureLogging. It then logs one line and checks that
 * the file holds that line and a "Logger/Appender 'pl.welrelix/f'" line, which the test expects
 * configureLogging to have written.
 */
package pl.welrelix.util.log4j;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4jUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void resetLogging() {
		// Resetting after each test removes the file appender, so later tests do not keep writing
		// to a deleted temporary file.
		LogManager.resetConfiguration();
	}

	@Test
	public void loggedLineLandsInConfiguredFile() throws Exception {
		File log = new File(tmp.getRoot(), "app.log");
		// Backslashes are turned into slashes because a properties file treats a backslash as an
		// escape, which would mangle a Windows path.
		String config = "log4j.logger.pl.welrelix=DEBUG, f\n" + "log4j.appender.f=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.f.File=" + log.getPath().replace("\\", "/") + "\n"
				+ "log4j.appender.f.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.f.layout.ConversionPattern=%m%n\n";
		Files.write(new File(tmp.getRoot(), "log4j.properties").toPath(), config.getBytes("UTF-8"));

		Log4jUtils.configureLogging("log4j.properties", tmp.getRoot().getPath(), 60000);
		Logger.getLogger("pl.welrelix.test").info("hello from the test");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("hello from the test"));
		assertTrue(text.contains("Logger/Appender 'pl.welrelix/f'"));
	}
}
