/*
 * Checks that ObservableFile notices a newer modification time, and that ReloadablePropertiesFile
 * rereads a changed file both as properties and as text. It also checks that ResourcesUtils loads
 * both plain and XML properties files. The write helper pushes the modification time forward so
 * that each change is seen.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObservableFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 and sets the modification time at least 5 seconds past the previous
	 * one. A rewrite therefore counts as newer even on file systems whose timestamps are coarse;
	 * for a new file the previous time is 0, so the real time wins.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		long before = file.lastModified();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		file.setLastModified(Math.max(before + 5000, file.lastModified()));
		return file;
	}

	@Test
	public void changesAreSeenAndReloaded() throws Exception {
		File props = write("a.properties", "k=1");
		ObservableFile observed = new ObservableFile(props);
		ReloadablePropertiesFile reloadable = new ReloadablePropertiesFile(props);
		// Right after construction the file's current date is the remembered one, so no change is
		// reported.
		assertFalse(observed.wasModified());
		assertEquals("1", reloadable.getContentAsProperties().getProperty("k"));

		write("a.properties", "k=2");
		assertTrue(observed.wasModified());
		// updateModificationDate accepts the new date, so no change is reported until the next
		// write.
		observed.updateModificationDate();
		assertFalse(observed.wasModified());
		// No reload call is made, yet the new value "2" is returned, so reading the content picks
		// up the change itself.
		assertEquals("2", reloadable.getContentAsProperties().getProperty("k"));

		ReloadablePropertiesFile text = new ReloadablePropertiesFile(write("a.txt", "first"));
		// Text content comes back with a line separator after each line, the last one included.
		assertEquals("first" + System.lineSeparator(), text.getContentAsString());
		write("a.txt", "second");
		assertEquals("second" + System.lineSeparator(), text.getContentAsString());
	}

	@Test
	public void resourcesLoadPropertiesAndXml() throws Exception {
		assertEquals("v", ResourcesUtils.loadProperties(write("p.properties", "k=v")).getProperty("k"));
		assertEquals("x", ResourcesUtils.loadProperties(write("p.xml",
				"<?xml version=\"1.0\"?><!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"k\">x</entry></properties>")).getProperty("k"));
	}
}
