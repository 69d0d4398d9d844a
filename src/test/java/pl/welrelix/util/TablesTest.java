/*
 * Checks that TableIndexer looks values up in an array and writes by value into a parallel array,
 * and that Tables.combine concatenates two arrays, taking null as empty.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TablesTest {

	@Test
	public void indexerFindsAndPutsByValue() {
		String[] table = { "a", "b", "a" };
		TableIndexer<String> indexer = new TableIndexer<String>(table);
		// getIndex gives the first position of a value, so "a" is found at 0, not 2.
		assertEquals(0, indexer.getIndex("a"));
		assertEquals(1, indexer.getIndex("b"));
		assertEquals(-1, indexer.getIndex("z"));
		// A null value is not found and gives -1, just like an unknown one.
		assertEquals(-1, indexer.getIndex(null));
		// "a" appears twice but counts once.
		assertEquals(2, indexer.distinctSize());
		Object[] values = new Object[3];
		// put writes into every position where the table holds the value: "a" sits at 0 and 2, so
		// both get 5.
		indexer.put(values, "a", 5);
		assertArrayEquals(new Object[] { 5, null, 5 }, values);
	}

	@Test
	public void combineTreatsNullAsEmpty() {
		assertArrayEquals(new String[] { "a", "b", "c" }, Tables.combine(new String[] { "a" }, new String[] { "b", "c" }));
		// A null array counts as empty, so combining two nulls gives an empty array rather than
		// null.
		assertArrayEquals(new String[] { "b" }, Tables.combine(null, new String[] { "b" }));
		assertArrayEquals(new String[0], Tables.combine(null, null));
	}
}
