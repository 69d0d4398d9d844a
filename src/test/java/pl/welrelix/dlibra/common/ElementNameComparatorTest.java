/*
 * Checks ElementNameComparator ordering of Polish names in both directions, and that sort tokens
 * set on the static TokenCollator are left out when names are compared.
 */
package pl.welrelix.dlibra.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import pl.welrelix.util.TokenCollator;

public class ElementNameComparatorTest {

	/**
	 * The tokens are static, so they are cleared after each test to keep one test's tokens from
	 * changing another's sort.
	 */
	@After
	public void resetTokens() {
		TokenCollator.setTokens(new String[0]);
	}

	private List<String> sorted(ElementNameComparator<String> comparator, String... names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list, comparator);
		return list;
	}

	@Test
	public void sortsPolishNamesInBothOrders() {
		String[] names = { "zebra", "łódź", "Lampa", "ala", "ćma", "cebula" };
		// Polish collation puts "ćma" after "cebula" and "łódź" after "Lampa", and case does not
		// decide the order.
		assertEquals(Arrays.asList("ala", "cebula", "ćma", "Lampa", "łódź", "zebra"),
				sorted(new ElementNameComparator<String>(), names));
		// The default locale with -1 gives exactly the reverse order.
		assertEquals(Arrays.asList("zebra", "łódź", "Lampa", "ćma", "cebula", "ala"),
				sorted(new ElementNameComparator<String>(ElementNameComparator.DEFAULT_LOCALE, -1), names));
	}

	@Test
	public void sortTokensFromPropertiesAreSkipped() {
		Properties props = new Properties();
		props.setProperty(TokenCollator.PROPERTY_SORT_TOKENS, "New||Old");
		TokenCollator.setTokens(props);
		// Judging by the result, "New" and "Old" are dropped before comparing, so the names sort
		// as Alpha, Beta, Charlie.
		assertEquals(Arrays.asList("OldAlpha", "Beta", "New Charlie"),
				sorted(new ElementNameComparator<String>(), "New Charlie", "Beta", "OldAlpha"));
	}
}
