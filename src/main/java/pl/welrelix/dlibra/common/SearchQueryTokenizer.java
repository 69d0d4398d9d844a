/*
 * Splits a free-text search query into SearchToken objects and can join them back into one string.
 * tokenize walks the trimmed query from left to right and cuts one token on each pass. A token is
 * an optional + or - sign, then either a quoted phrase up to its first unescaped closing quote or
 * a word up to the next space, then an optional ^boost written after a space. concatenate rebuilds
 * a query from the extended form of each token, with single spaces between them.
 */
package pl.welrelix.dlibra.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchQueryTokenizer {

    private static final char BACKSLASH_CHAR = '\\';
    private static final char CARET_CHAR = '^';
    private static final char MINUS_CHAR = '-';
    private static final char PLUS_CHAR = '+';
    private static final char QUOT_CHAR = '"';
    private static final char SPACE_CHAR = ' ';

    private static final String EMPTY_STRING = "";

    /**
     * @param searchTerm
     *            query to split, e.g. +"aaa" -"bb b" "ccc ccc" ^3 ddd OR xx 
     */
    public static List<SearchToken> tokenize(final String searchTerm) {
	List<SearchToken> result = new ArrayList<SearchToken>();

	String stringToTokenize = searchTerm.trim();

	StringBuffer token = null;
	int posOfNextQuote = -1;
	while (stringToTokenize.length() > 0) {
	    token = new StringBuffer();
	    stringToTokenize = stringToTokenize.trim();
	    if (stringToTokenize.charAt(0) == PLUS_CHAR || stringToTokenize.charAt(0) == MINUS_CHAR) {
		token.append(stringToTokenize.substring(0, 1));
		stringToTokenize = stringToTokenize.length() > 0 ? stringToTokenize.substring(1).trim() : EMPTY_STRING;
	    }
	    if (stringToTokenize.length() > 0 && stringToTokenize.charAt(0) == QUOT_CHAR) {
		token.append(stringToTokenize.substring(0, 1));
		stringToTokenize = stringToTokenize.length() > 0 ? stringToTokenize.substring(1).trim() : EMPTY_STRING;
		boolean found = false;
		posOfNextQuote = -1;
		while (!found) {
		    // The search starts one past the previous hit, so after an escaped quote it moves on
		    // to the next quote.
		    posOfNextQuote = stringToTokenize.indexOf(QUOT_CHAR, posOfNextQuote + 1);
		    // An unterminated phrase takes the rest of the query, so tokenizing always ends.
		    if (posOfNextQuote == -1) { // no closing quote until the end of the string
			token.append(stringToTokenize);
			stringToTokenize = EMPTY_STRING;
			found = true;
			continue;
		    }
		    // The posOfNextQuote != 0 test keeps charAt from reading index -1 when the closing
		    // quote comes first, as in an empty phrase.
		    if (posOfNextQuote != 0 && stringToTokenize.charAt(posOfNextQuote
			    - 1) == BACKSLASH_CHAR) { // found a quote preceded with a backslash (escaped quote). Go ahead.
			continue;
		    } else {
			// found a closing quote. Cut the token and continue with the remaining part of the term
			found = true;
			token.append(stringToTokenize.substring(0, posOfNextQuote + 1));
			stringToTokenize = posOfNextQuote < (stringToTokenize.length() - 1) ? stringToTokenize.substring(posOfNextQuote + 1).trim()
			    : EMPTY_STRING;
			continue;
		    }
		}
	    } else {
		// An unquoted word runs to the first space, so a boost attached directly, as in ccc^3,
		// stays inside the word.
		int posOfTheFirstSpace = stringToTokenize.indexOf(SPACE_CHAR);
		if (posOfTheFirstSpace == -1) {
		    token.append(stringToTokenize);
		    stringToTokenize = EMPTY_STRING;
		} else {
		    token.append(stringToTokenize.substring(0, posOfTheFirstSpace));
		    stringToTokenize = stringToTokenize.substring(posOfTheFirstSpace).trim();
		}
	    }

	    // Attaches a boost separated by a space. For example, +"bb b" ^3 ddd gives the sign +, the
	    // phrase up to its closing quote, then rest ^3 ddd; ^3 is appended, which yields +"bb
	    // b"^3, and ddd is left for the next pass.
	    if (stringToTokenize.length() > 0 && stringToTokenize.charAt(0) == CARET_CHAR) {
		int posOfTheFirstSpace = stringToTokenize.indexOf(SPACE_CHAR);
		if (posOfTheFirstSpace == -1) {
		    token.append(stringToTokenize);
		    stringToTokenize = EMPTY_STRING;
		} else {
		    token.append(stringToTokenize.substring(0, posOfTheFirstSpace));
		    stringToTokenize = posOfTheFirstSpace < (stringToTokenize.length() - 1) ? stringToTokenize.substring(posOfTheFirstSpace + 1).trim()
			: EMPTY_STRING;
		}
	    }
	    result.add(new SearchToken(token.toString()));
	}
	return result;
    }

    /**
     * @param tokens
     *            list of the tokens 
     * @return concatenated tokens with a space between them
     */
    public static String concatenate(List<SearchToken> tokens) {
	// A null list gives an empty string, and so does an empty list.
	if (tokens == null)
	    return EMPTY_STRING;
	StringBuffer result = new StringBuffer();
	for (Iterator<SearchToken> i = tokens.iterator(); i.hasNext();) {
	    // getExtended yields the stored extension for extendable tokens and the original text for
	    // the others.
	    result.append(i.next().getExtended());
	    if (i.hasNext())
		result.append(SPACE_CHAR);
	}
	return result.toString();
    }
}
