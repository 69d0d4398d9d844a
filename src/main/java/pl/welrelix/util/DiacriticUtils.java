package pl.welrelix.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Simple class with utility methods for diacritic translation.
 *
 */
public class DiacriticUtils 
{
	/** 
	 * Struct {@link Properties} for storing diacritics
	 */
	private Properties diacriticProperties = new Properties();
	
	
	/**
	 * Creates DiacriticUtils object and loads properties from the given
	 * diacritic file.
	 *  
	 * @param diacriticPropertiesFile diacritic properties file (xml or properties)
	 * @throws FileNotFoundException when diacritic file does not exist
	 * @throws IOException when diacritic file is unreadable
	 */
	public DiacriticUtils(String diacriticPropertiesFile) throws FileNotFoundException, IOException
	{
		// The format follows the file name: only a name ending in ".xml" is parsed as XML.
		this(new FileInputStream(diacriticPropertiesFile), diacriticPropertiesFile.endsWith(".xml"));
	}
	
	
	/**
	 * Creates DiacriticUtils object and loads properties from the given
	 * input stream.
	 *  
	 * @param diacriticInput diacritic properties input stream
	 * @param isXml if true the properties are loaded from XML, otherwise as Java properties
	 * @throws IOException when diacritic input stream is unreadable
	 */
	public DiacriticUtils(InputStream diacriticInput, boolean isXml) throws IOException
	{
		try {
			if (isXml) {
				diacriticProperties.loadFromXML(diacriticInput);
			}
			else {		
				diacriticProperties.load(diacriticInput);
			}
		}
		finally {
			// The stream is closed whether or not the load succeeds.
			diacriticInput.close();
		}
	}
	
	
	/**
	 * Converts diacritic characters from <code>inputString</code>
	 * to characters from alphabet [a-zA-Z].
	 * See the loaded diacritic properties to check
	 * which characters will be converted.
	 *  
	 * @param inputString - input string to convert
	 * @return input string with character from alphabet [a-zA-Z]
	 */
	public String convert(String inputString)
	{
		if (inputString == null)
			return null;
		
		String outputString = inputString;
		
		// The loop walks the string as it is rewritten, so replacements change its length and
		// later indices refer to the new text.
		for (int i=0; i<outputString.length(); i++) {
			String token = outputString.substring(i, i+1);
			String replacement = diacriticProperties.getProperty(token);
			if (replacement != null)	// replaces old token with new one
				outputString = outputString.replaceAll(token, replacement);
		}
		
		return outputString;
	}
}
