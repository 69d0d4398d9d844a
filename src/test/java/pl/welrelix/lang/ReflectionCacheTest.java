/*
 * Checks that ReflectionConstructorCache builds objects from a Class or a class name and
 * ReflectionMethodCache calls methods by name, and that a missing constructor, class or method
 * raises the matching reflection exception.
 */
package pl.welrelix.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ReflectionCacheTest {

	/**
	 * Parameter types for one String argument, shared by several calls.
	 */
	private static final Class[] STRING = { String.class };

	@Test
	public void createsObjectsAndCallsMethods() throws Exception {
		// Runs twice, so the same constructor is looked up a second time and must still work.
		for (int i = 0; i < 2; i++) {
			assertEquals("ab", ReflectionConstructorCache.getObject(StringBuilder.class, STRING, new Object[] { "ab" })
					.toString());
			assertEquals("cd", ReflectionConstructorCache.getObject("java.lang.StringBuilder", STRING,
					new Object[] { "cd" }).toString());
		}
		StringBuilder sb = new StringBuilder("a");
		assertSame(sb, ReflectionMethodCache.callMethod(sb, "append", STRING, new Object[] { "b" }));
		// A new but equal type array must find the same method, so the lookup does not depend on
		// the array instance.
		assertSame(sb, ReflectionMethodCache.callMethod(sb, "append", new Class[] { String.class },
				new Object[] { "c" }));
		// Null types and arguments call a method with no parameters; the int result comes back
		// boxed.
		assertEquals(3, ReflectionMethodCache.callMethod(sb, "length", null, null));
		// callMethods calls each named method with no arguments and returns the results in the
		// same order.
		assertArrayEquals(new Object[] { 3, "abc" },
				ReflectionMethodCache.callMethods(sb, new String[] { "length", "toString" }));
	}

	@Test
	public void missingConstructorsClassesAndMethodsThrow() throws Exception {
		try {
			// StringBuilder has no constructor taking a Thread.
			ReflectionConstructorCache.getObject(StringBuilder.class, new Class[] { Thread.class },
					new Object[] { null });
			fail();
		} catch (NoSuchMethodException e) {
			// expected
		}
		try {
			ReflectionConstructorCache.getObject("no.such.Type", new Class[0], new Object[0]);
			fail();
		} catch (ClassNotFoundException e) {
			// expected
		}
		// An unknown method fails the same way whether the types are null or given.
		for (Class[] types : new Class[][] { null, STRING }) {
			try {
				ReflectionMethodCache.callMethod("text", "noSuchMethod", types, new Object[] { "x" });
				fail();
			} catch (NoSuchMethodException e) {
				// expected
			}
		}
	}
}
