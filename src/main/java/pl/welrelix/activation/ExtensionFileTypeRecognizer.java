package pl.welrelix.activation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.apache.log4j.Logger;

/**
 * Maps a file name to a MIME type by its last extension, using the mapping loaded once when the
 * class is initialised.
 */
public class ExtensionFileTypeRecognizer {
	/**
	 * standard logger
	 */
	private static final Logger logger = Logger.getLogger(ExtensionFileTypeRecognizer.class);

	/**
	 * Activation configuration (MIME types bound to the file type extensions):
	 * loaded from <code>file-types.properties</code> resource file,
	 * extensions are stored in the lowercase letters
	 */
	private static Map<String, MimeType> mimeTypes = new HashMap<String, MimeType>();

	/**
	 * 
	 * MIME type returned for unrecognized file extensions 
	 */
	public static MimeType DEFAULT_MIME_TYPE;
	
	/**
	 * configuration content is loaded once
	 */
	static {
    	try {
    		DEFAULT_MIME_TYPE = new MimeType("application/octet-stream");
		} catch (MimeTypeParseException e) {
			DEFAULT_MIME_TYPE = new MimeType();
			logger.error(e.getMessage(), e);
		}
		Properties properties = new Properties();
		// An IOException here leaves the map empty, so every name then maps to
		// DEFAULT_MIME_TYPE.
		try (InputStream in = ExtensionFileTypeRecognizer.class.getResourceAsStream("file-types.properties")) {
			properties.load(in);
			Enumeration en = properties.keys();
			while (en.hasMoreElements()) {
				String name = (String) en.nextElement();
				String value = properties.getProperty(name);
				try {
					// Keys are lowercased here and lookups lowercase too, so matching ignores
					// case. Keys must include the leading dot.
					mimeTypes.put(name.toLowerCase(), new MimeType(value));
				} catch (MimeTypeParseException e) {
					// An entry with an invalid value is skipped; the other entries still load.
					logger.warn("Skipping invalid mime type: " + value);
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
    }
	
    /**
     * 
     * @param filename - file name
     * @return MIME type bound to the given file name
     */
    public static MimeType getMimeType(String filename) {
    	int lastIndexOf = filename.lastIndexOf(".");
    	if (lastIndexOf != -1) {
    		// The extension keeps its dot and only the last dot counts, e.g. "a.tar.GZ" gives
    		// ".GZ", looked up as ".gz".
    		String extension = filename.substring(lastIndexOf);
    		MimeType mt = mimeTypes.get(extension.toLowerCase());
    		if (mt != null)
    			return mt;
    	}
    	return DEFAULT_MIME_TYPE;
    }
	
    /**
     * 
     * @param file - data source
     * @return MIME type bound to the given data source file name
     */
	public static MimeType getMimeType(File file) {
		return getMimeType(file.getName());
	}
}
