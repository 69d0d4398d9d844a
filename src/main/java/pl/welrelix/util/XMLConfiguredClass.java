package pl.welrelix.util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

/**
 * Loads a configuration of type <E> from an xml file using Digester. If
 * xml-custom file is present it is loaded in addition to xml file.
 * 
 * @param <E>
 *            type of the loaded object
 */
public abstract class XMLConfiguredClass<E> extends FileConfiguredClass<E> {

	/** .xml extension */
	private static final String XML_EXTENSION = ".xml";

	private Digester digester;

	/**
	 * @param digester
	 *            the Digester to add rules to
	 */
	protected abstract void setDigesterRules(Digester digester);

	@Override
	protected Collection<E> loadElementsFromFile(File input)
			throws ConfigurationException {
		initDigester();
		try {
			// The rules from setDigesterRules must make the parse result a Collection of E, or
			// this cast fails. Each parse starts from a cleared Digester, so a failed one leaves
			// nothing behind.
			digester.clear();
			Collection<E> elements = (Collection<E>) digester.parse(input);

			// Assumes the name ends with ".xml", since the last four characters are cut
			// regardless. Example: "config.xml" gives "config-custom.xml" in the same directory.
			String fileName = input.getName().substring(0,
					input.getName().length() - XML_EXTENSION.length());
			File customFile = new File(input.getParent() + File.separator
					+ fileName + CUSTOM_SUFFIX + XML_EXTENSION);

			if (customFile.exists()) {
				// Custom elements are appended after the base ones. Only a custom file that exists
				// is watched.
				digester.clear();
				elements.addAll((Collection<E>) digester.parse(customFile));
				addFileToWatch(customFile);
			}

			return elements;
		} catch (IOException e) {
			throw new ConfigurationException(e);
		} catch (SAXException e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Configures the Digester.
	 */
	private synchronized void initDigester() {
		// The Digester is built once and reused for every later load, for base and custom files
		// alike.
		if (digester == null) {
			digester = new Digester();
			digester.setValidating(false);
			try {
				// External entities are turned off so parsing never reads files or URLs that the
				// XML refers to.
				digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
				digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support these features; its defaults are kept
			}
			setDigesterRules(digester);
		}
	}
}
