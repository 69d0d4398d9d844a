/*
 * Checks that DiacriticUtils replaces characters according to a mapping file written either in the
 * plain properties format or in the XML properties format. It also checks that a null input passes
 * through unchanged.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiacriticUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into a new file in the rule's temporary folder and returns the
	 * path, which is the form the DiacriticUtils constructor takes.
	 */
	private String file(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void convertsWithPropertiesAndXmlMappings() throws Exception {
		DiacriticUtils props = new DiacriticUtils(file("d.properties",
				"\\u0105=a\n\\u0142=l\n\\u017b=Z\n\\u017c=z\n\\u00f3=o\n\\u0107=c\n"));
		// Each mapped character is replaced on its own: Ż becomes Z, ó becomes o, ł becomes l, ć
		// becomes c and ż becomes z, while unmapped letters and spaces are kept.
		assertEquals("Zolc i zaba", props.convert("Żółć i żaba"));
		assertNull(props.convert(null));

		DiacriticUtils xml = new DiacriticUtils(file("d.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
				+ "<properties><entry key=\"ę\">e</entry><entry key=\"ś\">s</entry></properties>"));
		// In "gęślę" ę becomes e and ś becomes s, giving "gesle"; the ę in "się" also becomes e.
		assertEquals("gesle sie", xml.convert("gęślę się"));
	}
}
