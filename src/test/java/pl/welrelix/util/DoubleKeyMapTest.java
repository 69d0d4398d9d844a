/*
 * Exercises a map addressed by a pair of keys. It covers single-threaded lookups, removal and
 * copying, concurrent puts and removals on distinct keys, and the sorted variant's ordered views
 * of first keys.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

public class DoubleKeyMapTest {

	@Test
	public void mapsTwoKeysToValue() {
		DoubleKeyMap<String, Integer, String> map = new DoubleKeyMap<String, Integer, String>();
		map.put("a", 1, "a1");
		map.put("a", 2, "a2");
		map.put("b", 1, "b1");
		// A second inner key under the same first key adds an entry instead of replacing "a1".
		assertEquals("a2", map.get("a", 2));
		assertNull(map.get("c", 1));
		assertTrue(map.containsKey("a", 1));
		assertFalse(map.containsKey("c", 1));
		// size with a first key counts the inner entries under it: "a" holds inner keys 1 and 2.
		assertEquals(2, map.size("a"));

		assertEquals("b1", map.remove_2("b", 1));
		// Removing the only inner entry under "b" also drops "b" as a first key.
		assertFalse(map.containsKey("b"));
		// Removing a pair that is no longer there returns null instead of throwing.
		assertNull(map.remove_2("b", 1));

		DoubleKeyMap<String, Integer, String> copy = new DoubleKeyMap<String, Integer, String>();
		copy.put("a", 1, "old");
		// putAll overwrites the existing value "old" at ("a", 1) with "a1" and adds ("a", 2), so
		// "a" ends with two entries.
		copy.putAll(map);
		assertEquals("a1", copy.get("a", 1));
		assertEquals(2, copy.size("a"));
	}

	@Test
	public void concurrentPutsAndRemovesKeepEveryEntry() throws Exception {
		// Repeated five times because a lost update between racing threads shows up only on some
		// runs.
		for (int round = 0; round < 5; round++) {
			DoubleKeyMap<String, Integer, Integer> map = new DoubleKeyMap<String, Integer, Integer>();
			// This thread keeps adding a "removed" key and emptying it again at once, while the
			// main thread adds "kept" keys to the same map.
			Thread remover = new Thread(() -> {
				for (int i = 0; i < 50000; i++) {
					map.put("removed" + i, 1, i);
					map.remove_2("removed" + i, 1);
				}
			});
			remover.start();
			for (int i = 0; i < 50000; i++)
				map.put("kept" + i, 1, i);
			remover.join();
			// Each "kept" key has one entry and each "removed" key was emptied, so 50000 means no
			// put was lost and no removed key lingers.
			assertEquals(50000, map.size());
			for (int i = 0; i < 50000; i++)
				assertEquals(Integer.valueOf(i), map.get("kept" + i, 1));
		}
	}

	@Test
	public void sortedMapKeepsKeysInOrder() {
		SortedDoubleKeyMap<String, Integer, String> map = new SortedDoubleKeyMap<String, Integer, String>();
		// Keys go in out of order and inner key 2 goes in before 1, so both levels must be sorted
		// by the map itself.
		for (String key : new String[] { "d", "b", "a", "c" }) {
			map.put(key, 2, key + 2);
			map.put(key, 1, key + 1);
		}
		assertEquals(Arrays.asList("a", "b", "c", "d"), new ArrayList<String>(map.keySet()));
		assertEquals(Arrays.asList(1, 2), new ArrayList<Integer>(map.keySet("c")));
		assertEquals("a", map.firstKey());
		assertEquals("d", map.lastKey());
		// As with SortedMap, headMap excludes "c", tailMap includes it, and subMap includes "b"
		// but excludes "d".
		assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(map.headMap("c").keySet()));
		assertEquals(Arrays.asList("c", "d"), new ArrayList<String>(map.tailMap("c").keySet()));
		assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(map.subMap("b", "d").keySet()));
	}
}
