/*
 * Checks that CacheMultikey works as a HashMap key: equal parts in the same order find the stored
 * value, while reordered or fewer parts, or a plain string, do not match.
 */
package pl.welrelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CacheMultikeyTest {

	@Test
	public void equalKeysFindValueAndOrderMatters() {
		Map<CacheMultikey, String> cache = new HashMap<CacheMultikey, String>();
		cache.put(new CacheMultikey("edition", 7), "cached");
		assertEquals("cached", cache.get(new CacheMultikey("edition", 7)));
		assertNull(cache.get(new CacheMultikey(7, "edition")));
		assertNull(cache.get(new CacheMultikey("edition")));
		assertFalse(new CacheMultikey("edition").equals("edition"));
	}
}
