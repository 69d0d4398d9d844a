/*
 * Orders any objects by the text of their toString(), comparing it with a TokenCollator built for
 * a locale (Polish by default) and scaling each result by a sort-order multiplier.
 */
package pl.welrelix.dlibra.common;

import java.util.Comparator;
import java.util.Locale;

import pl.welrelix.util.TokenCollator;

/**
 * Used for sorting collections, including String, Element and sub-Classes of Element
 * 
 */
public class ElementNameComparator<E> implements Comparator<E> {

	private TokenCollator<String> tc;

	/**
	 * The multiplier for every collator result: 1 keeps ascending order and -1 reverses it.
	 */
	private int sortOrder = 1;
	
	public static final Locale DEFAULT_LOCALE = new Locale("pl");
	
	public ElementNameComparator(Locale loc) {
		tc = new TokenCollator<String>(loc);
	}
	
	public ElementNameComparator(Locale loc, int sortOrder) {
		this(loc);
		this.sortOrder = sortOrder;
	}
	
	public ElementNameComparator() {
		this(DEFAULT_LOCALE);
	}
	
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compare(final E o1, final E o2) {
		final String term1 = o1.toString();
		final String term2 = o2.toString();
		// If either toString() returns null, the pair is reported as equal, so such elements get
		// no defined position.
		if (term1 != null && term2 != null) 
			return sortOrder * (tc.compare(term1, term2));
		else
			return 0;
	}
}
