/*
 * Checks MultiProperties, which maps each key to an ordered list of values built from parallel key
 * and value sequences. It checks that a repeated key and value pair is kept once, that a clone is
 * independent, and that sequences of unequal length are rejected.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MultiPropertiesTest {

	@Test
	public void duplicateKeysKeepValuesInOrder() {
		MultiProperties props = new MultiProperties(new String[] { "a", "a", "b", "a" },
				new String[] { "1", "2", "3", "1" });
		// "a" gets 1 and 2 in order, and the second ("a", "1") pair adds nothing.
		assertEquals(Arrays.asList("1", "2"), props.getProperty("a"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), props.getKeys());
		// An unknown key gives an empty list, not null.
		assertTrue(props.getProperty("none").isEmpty());

		// Changes to the clone, both a new value for "a" and a new key "c", leave the original's
		// lists and key set as they were.
		MultiProperties clone = props.clone();
		clone.setProperty("a", "9");
		clone.setProperty("c", Arrays.asList("x", "y"));
		assertEquals(Arrays.asList("1", "2", "9"), clone.getProperty("a"));
		assertEquals(Arrays.asList("1", "2"), props.getProperty("a"));
		assertEquals(2, props.getKeys().size());

		try {
			// Two keys with one value is rejected with IllegalArgumentException.
			new MultiProperties(Arrays.asList("a", "b"), Arrays.asList("1"));
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
