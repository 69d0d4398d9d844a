/*
 * Checks that SearchQueryTokenizer splits a query into tokens with prefix, text, postfix, quoted
 * and extendable flags, and that concatenate rebuilds a query from each token's extended form.
 */
package pl.welrelix.dlibra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchQueryTokenizerTest {

	/**
	 * Flattens each token to prefix|token|postfix|quoted|extendable, so a whole tokenization is
	 * compared as one list.
	 */
	private List<String> parts(List<SearchToken> tokens) {
		List<String> result = new ArrayList<String>();
		for (SearchToken t : tokens)
			result.add(t.getPrefix() + "|" + t.getToken() + "|" + t.getPostfix() + "|" + t.isQuoted() + "|"
					+ t.isExtendable());
		return result;
	}

	@Test
	public void tokenizesJavadocQueryAndConcatenatesExtendedForms() {
		List<SearchToken> tokens = SearchQueryTokenizer.tokenize("+\"aaa\" -\"bb b\" \"ccc ccc\" ^3 ddd OR xx");
		// Quotes are stripped from the text, a boost after a closing quote becomes its postfix
		// even across a space, and OR is kept as a token but is not extendable.
		assertEquals(List.of("+|aaa||true|true", "-|bb b||true|true", "|ccc ccc|^3|true|true",
				"|ddd||false|true", "|OR||false|false", "|xx||false|true"), parts(tokens));
		for (SearchToken t : tokens)
			t.setExtended(t.getPrefix() + "(" + t.getToken() + ")" + t.getPostfix());
		// concatenate joins the extended forms with single spaces; null gives an empty string.
		assertEquals("+(aaa) -(bb b) (ccc ccc)^3 (ddd) OR (xx)", SearchQueryTokenizer.concatenate(tokens));
		assertEquals("", SearchQueryTokenizer.concatenate(null));
	}

	@Test
	public void escapesWildcardsBoostsAndOpenQuotes() {
		List<SearchToken> tokens = SearchQueryTokenizer.tokenize(
				"a\\+b \"say \\\"hi\\\"\" te?t - word ^2 \"open end");
		// Backslash escapes are removed, a wildcard makes a token non-extendable, a lone "-"
		// becomes the next word's prefix, and an unclosed quote runs to the end.
		assertEquals(List.of("|a+b||false|true", "|say \"hi\"||true|true", "|te?t||false|false",
				"-|word|^2|false|true", "|open end||true|true"), parts(tokens));
		// A non-extendable token already carries its own text as extended form, while an
		// extendable one starts with an empty one.
		assertEquals("te?t", tokens.get(2).getExtended());
		assertEquals("", tokens.get(0).getExtended());
		assertTrue(tokens.get(1).isQuoted());
		assertFalse(new SearchToken("abc^2").isQuoted());
		assertEquals("^2", new SearchToken("abc^2").getPostfix());
	}
}
