/*
 * Splits one query token, as produced by SearchQueryTokenizer, into a sign prefix, the bare term
 * and a trailing suffix, and records whether the term was quoted. Tokens that contain *, ? or ~,
 * or that are exactly AND, OR or NOT, are kept whole and marked non-extendable. For these,
 * getExtended returns the original text; otherwise it returns whatever setExtended stored.
 */
package pl.welrelix.dlibra.common;

import pl.welrelix.util.lucene.LuceneUtils;

//'+', '-', '"' po lewej
//'"', '^' po prawej


public class SearchToken {

    private String prefix = null;

    private String token = null;

    private String postfix = null;

    private String original = null;
    
    private String extended = null;
    
    private boolean quoted = false;
    
    private boolean extendable = true;

    public SearchToken(String orig) {
	this.original = orig;
	parse();
    }

    public String getPostfix() {
        return postfix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getToken() {
        return token;
    }
    
    @Override
    public String toString() {
    	return getToken();
    }
    
    public String getOriginalToken() {
	return this.original;
    }
    
    private void parse() {
	final String origToken = this.original;
	if (origToken.indexOf('*') != -1 || origToken.indexOf('?') != -1 || origToken.indexOf('~') != -1 || "AND".equals(origToken) || "OR".equals(origToken) || "NOT".equals(origToken)) {
	    this.prefix = "";
	    this.token = this.original;
	    this.postfix = "";
	    this.extendable = false;
	    return;
	}
	// extended starts empty, so until setExtended is called an extendable token yields an empty
	// string from getExtended.
	this.extended = "";
	this.prefix = "";
	this.token = "";
	this.postfix = "";
	String tmp = origToken;
	
	if (tmp.charAt(0) == '+' || tmp.charAt(0) == '-') {
	    prefix += tmp.substring(0, 1);
	    tmp = tmp.substring(1);
	    if (tmp.length() > 0 && tmp.charAt(0) == '"') {
		quoted = true;
		tmp = tmp.substring(1);
	    }
	} else if (tmp.charAt(0) == '"') {
	    quoted = true;
	    tmp = tmp.substring(1);
	}
	int hatSignPos = -1;
	if (quoted) {
	    // Uses the last quote so that escaped quotes inside the phrase stay in the term. For
	    // example, +"bb b"^3 gives prefix +, term bb b and postfix ^3.
	    final int pos = tmp.lastIndexOf('"');
	    if (pos != -1) {
		token += tmp.substring(0, pos);
		postfix += tmp.substring(pos + 1);
	    } else {
		token += tmp;
	    }
	} else {
	    // Without quotes, the last caret splits the text and the postfix keeps the caret: ddd^2
	    // gives term ddd and postfix ^2.
	    hatSignPos = tmp.lastIndexOf('^');
	    if (hatSignPos != -1) {
		token += tmp.substring(0, hatSignPos);
		postfix += tmp.substring(hatSignPos);
	    } else {
		token += tmp;
	    }
	}
	
	// Unescaping runs after the split and only on the term, so the prefix and postfix stay as
	// written.
	this.token = LuceneUtils.unescapeLuceneSpecialCharacters(this.token);
    }

    /**
     * Tokens containing wildcards ('*', '?', '~') and the operators AND, OR, NOT are not extendable.
     * @return true if the token may be extended, false otherwise.
     */
    public boolean isExtendable() {
        return extendable;
    }

    /**
     * Word or a term
     * @return true if the token is quoted, false otherwise
     */
    public boolean isQuoted() {
        return quoted;
    }

	public String getExtended() {
		return extendable ? extended : original;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}
}
