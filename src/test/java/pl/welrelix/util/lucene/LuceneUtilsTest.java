/*
 * Checks the escaping of Lucene query syntax characters in both directions, and the string forms
 * the helpers produce for web forms and links.
 */
package pl.welrelix.util.lucene;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LuceneUtilsTest {

	@Test
	public void escapeAndUnescapeRoundTrip() {
		String query = "a+b-c && d || !(e){f}[g]^h\"i\"~j*k?l:m\\n";
		String escaped = LuceneUtils.escapeLuceneSpecialCharacters(query);
		// Each special character gets one backslash before it, including the backslash itself; in
		// && and || only the first character is escaped.
		assertEquals("a\\+b\\-c \\&& d \\|| \\!\\(e\\)\\{f\\}\\[g\\]\\^h\\\"i\\\"\\~j\\*k\\?l\\:m\\\\n", escaped);
		assertEquals(query, LuceneUtils.unescapeLuceneSpecialCharacters(escaped));
	}

	@Test
	public void formAndLinkValues() {
		// Going by these expectations, "<" becomes &lt;, a quote becomes a backslash followed by
		// &quot;, and the WoBs variant doubles that backslash.
		assertEquals("&quot;a&lt;b&quot;", LuceneUtils.getEscapedWWWFormValue("a<b"));
		assertEquals("say \\&quot;x\\&quot;", LuceneUtils.getEscapedWWWFormValue("say \"x\""));
		assertEquals("say \\\\&quot;x\\\\&quot;", LuceneUtils.getEscapedWWWFormValueWoBs("say \"x\""));
		// "a b" is wrapped in quotes and URL-encoded to %22a+b%22, while an inner quote gets a
		// backslash first and encodes as %5C%22.
		assertEquals("%22a+b%22", LuceneUtils.getEscapedWWWLinkValue("a b"));
		assertEquals("a%5C%22b", LuceneUtils.getEscapedWWWLinkValue("a\"b"));
	}
}
