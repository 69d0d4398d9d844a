/*
 * Checks XMLConfiguredClass through a subclass that reads item names with Digester rules. Given a
 * base file, it also reads the -custom file beside it and passes the merged items to
 * setConfiguration(Collection). updateConfiguration then picks up a changed custom file. A parse
 * error surfaces as ConfigurationException, and a later load on the same object still works.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLConfiguredClassTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Keeps the names listed as item elements. */
	static class Items extends XMLConfiguredClass<String> {
		/**
		 * Filled by setConfiguration(Collection) with the loaded items in order.
		 */
		List<String> items;

		@Override
		protected void setDigesterRules(Digester digester) {
			// An ArrayList is created for the items element, and each item element's text is
			// passed to that list's add method.
			digester.addObjectCreate("items", ArrayList.class);
			digester.addCallMethod("items/item", "add", 1, new Class[] { Object.class });
			digester.addCallParam("items/item", 0);
		}

		@Override
		protected void setConfiguration(Collection<String> configurationItems) {
			items = new ArrayList<String>(configurationItems);
		}
	}

	/**
	 * Builds an items document with one item element per argument and writes it as UTF-8,
	 * replacing any earlier file of the same name.
	 */
	private File write(String name, String... items) throws IOException {
		StringBuilder xml = new StringBuilder("<items>");
		for (String item : items)
			xml.append("<item>").append(item).append("</item>");
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), xml.append("</items>").toString().getBytes("UTF-8"));
		return file;
	}

	@Test
	public void loadsBaseAndCustomAndReloadsOnChange() throws Exception {
		File base = write("x.xml", "a", "b");
		File custom = write("x-custom.xml", "c");
		Items config = new Items();
		// Only x.xml is named, yet x-custom.xml beside it is read too, and its items follow the
		// base ones: a, b, c.
		config.setConfiguration(base.getPath());
		assertEquals(Arrays.asList("a", "b", "c"), config.items);

		config.updateConfiguration();
		// Nothing changed on disk, so the items stay the same.
		assertEquals(Arrays.asList("a", "b", "c"), config.items);
		write("x-custom.xml", "d");
		// Moved 5 seconds forward so the rewrite counts as newer even with coarse file timestamps.
		custom.setLastModified(custom.lastModified() + 5000);
		config.updateConfiguration();
		// Only the custom part changed: c is replaced by d, and the base items are kept.
		assertEquals(Arrays.asList("a", "b", "d"), config.items);
	}

	@Test
	public void brokenXmlThrowsConfigurationException() throws Exception {
		File broken = new File(tmp.getRoot(), "broken.xml");
		// The last item element is never closed, so parsing fails.
		Files.write(broken.toPath(), "<items><item>a</item><item>".getBytes("UTF-8"));
		Items config = new Items();
		try {
			config.setConfiguration(broken.getPath());
			fail();
		} catch (ConfigurationException e) {
			// expected
		}
		// the reused Digester keeps nothing of the broken parse
		config.setConfiguration(write("broken.xml", "b").getPath());
		// The same path, now holding valid XML, loads exactly b.
		assertEquals(Arrays.asList("b"), config.items);
	}
}
