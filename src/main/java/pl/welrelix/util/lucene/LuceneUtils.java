package pl.welrelix.util.lucene;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Class with useful methods related to Lucene
 */
public class LuceneUtils {

	/** Log4j logger */
	private static final Logger logger = Logger.getLogger(LuceneUtils.class);

	// Lucene special characters
	// \ + - && || ! ( ) { } [ ] ^ " ~ * ? :
	private static final String LUCENE_ESCAPE_STRING = "\\\\";

	/**
	 * These are String.replaceAll patterns, so regex metacharacters are escaped. Backslash must
	 * stay first: otherwise the backslashes added for later characters would be escaped again,
	 * turning "a+b" into "a\\+b" instead of "a\+b".
	 */
	public static final String[] LUCENE_SPECIAL_CHARACTERS = { "\\\\", "\\+", "-", "&&", "\\|\\|", "!", "\\(", "\\)",
			"\\{", "\\}", "\\[", "\\]", "\\^", "\"", "~", "\\*", "\\?", ":" };

	private static final String DOUBLE_BACKSLASH = "\\\\\\\\";

	private static final String BACKSLASH = "\\\\";

	/**
	 * Escapes all Lucene special characters by putting a backslash before them
	 */
	public static String escapeLuceneSpecialCharacters(final String luceneQuery) {
		String escapedQuery = luceneQuery;
		for (String specialString : LUCENE_SPECIAL_CHARACTERS) {
			// In the replacement, each backslash-escaped character stands for itself, so every
			// match becomes a backslash followed by the match.
			escapedQuery = escapedQuery.replaceAll(specialString, LUCENE_ESCAPE_STRING + specialString);
		}
		return escapedQuery;
	}

	/**
	 * Removes the backslashes put before Lucene special characters by
	 * {@link #escapeLuceneSpecialCharacters(String)}.
	 */
	public static String unescapeLuceneSpecialCharacters(final String luceneQuery) {
		String escapedQuery = luceneQuery;
		for (String specialString : LUCENE_SPECIAL_CHARACTERS) {
			// The pattern here is a backslash followed by the special character, and the match is
			// replaced by the character alone.
			escapedQuery = escapedQuery.replaceAll(LUCENE_ESCAPE_STRING + specialString, specialString);
		}
		return escapedQuery;
	}

	/**
	 * Embraces the value with quotes if it contains no quotes, otherwise escapes
	 * the Lucene special characters occuring in the text. Also escapes HTML
	 * entities.
	 * 
	 * @param value
	 *            the value
	 * @return the escaped value
	 */
	public static String getEscapedWWWFormValue(String value) {
		String newValue;

		// A value without quotes is wrapped as one phrase, e.g. a+b becomes "a+b"; a value with
		// quotes is escaped character by character instead.
		if (value.indexOf("\"") == -1) {
			newValue = "\"" + value + "\"";
		} else {
			newValue = escapeLuceneSpecialCharacters(value);
		}
		// HTML escaping runs last, so the quotes added above also become &quot;.
		return StringEscapeUtils.escapeHtml(newValue);
	}

	/**
	 * Calls getEscapedWWWFormValue and then changes all backslashes to double
	 * backslashes
	 * 
	 * @param value
	 *            the value
	 * @return the escaped value
	 */
	public static String getEscapedWWWFormValueWoBs(String value) {
		// Backslashes added by Lucene escaping are doubled, e.g. \+ becomes \\+.
		return getEscapedWWWFormValue(value).replaceAll(BACKSLASH, DOUBLE_BACKSLASH);
	}

	/**
	 * Embraces the value with quotes if it contains no quotes, otherwise escapes
	 * the Lucene special characters occuring in the text. Also url encodes.
	 * 
	 * @param value
	 *            the value
	 * @return the escaped value
	 */
	public static String getEscapedWWWLinkValue(String value) {
		String newValue;

		if (value.indexOf("\"") == -1) {
			newValue = "\"" + value + "\"";
		} else {
			newValue = escapeLuceneSpecialCharacters(value);
		}
		try {
			// UTF-8 is always supported by the platform, so the catch only leaves the value
			// unencoded in theory.
			newValue = URLEncoder.encode(newValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.warn(e);
		}
		return newValue;
	}
}
