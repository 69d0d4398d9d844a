package pl.welrelix.lang;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.welrelix.util.DoubleKeyMap;

/**
 * This class enables fast instantation of objects
 * using reflection.
 */

public class ReflectionConstructorCache {

	/**
	 * Class, which stores all used constructors
	 */
	private static DoubleKeyMap<Class, Class[], Constructor>
			constructorCache = new DoubleKeyMap<Class, Class[], Constructor>();

	/**
	 * Class, which stores all classes
	 * (this class is to speed up getting class given its name)
	 */
	private static Map<String, Class> classCache = new HashMap<String, Class>();
	
	/**
	 * Returns new object given its class,
	 * types of parameters and parameters themselves.
	 * @param clazz class of object
	 * @param parameterTypes types of parameters
	 * @param parameters actual parameters
	 * @return the new object
	 * @throws Exception
	 */
	public static synchronized Object getObject(Class clazz,
			Class[] parameterTypes,
			Object[] parameters) throws Exception {

		// Class[] keys compare by identity, so entries are scanned with Arrays.equals instead of
		// looked up. Both methods lock the class, which serializes all callers.
		Constructor constructor = null;
		Map<Class[], Constructor> classMap = constructorCache.get(
				clazz);

		if (classMap != null) {
			for (Map.Entry<Class[], Constructor> paramTypesEntry :
					classMap.entrySet()) {
				if (Arrays.equals(parameterTypes, paramTypesEntry.getKey())) {
					constructor = paramTypesEntry.getValue();
				}
			}
		}
		if (constructor == null) {
			// Finds only public constructors with exactly these types. NoSuchMethodException
			// propagates, and nothing is cached.
			constructor = clazz.getConstructor(parameterTypes);
			constructorCache.put(clazz, parameterTypes, constructor);
		}
		return constructor.newInstance(parameters);
	}

	/**
	 * @see ReflectionConstructorCache#getObject(Class,
	 *               Class[], Object[])
	 * 
	 * This method uses class name instead of Class object itself.
	 */
	public static synchronized Object getObject(String className,
			Class[] parameterTypes,
			Object[] parameters) throws Exception {

		Class clazz = classCache.get(className);

		if (clazz == null) {
			// ClassNotFoundException propagates, and failed names are not cached.
			clazz = Class.forName(className);
			classCache.put(className, clazz);
		}
		return getObject(clazz, parameterTypes, parameters);
	}
}
