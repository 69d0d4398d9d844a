package pl.welrelix.lang;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pl.welrelix.util.DoubleKeyMap;

/**
 * This class enables fast calling of methods of other objects
 * using reflection.
 */
public class ReflectionMethodCache {

    /**
     * Class, which stores all used methods
     */
    private static DoubleKeyMap<Class, String, Map<Class[], Method>> methodCache =
            new DoubleKeyMap<Class, String, Map<Class[], Method>>();

    /**
     * Class, which stores all used methods with no parameters
     */
    private static DoubleKeyMap<Class, String, Method> noParamsMethodCache =
            new DoubleKeyMap<Class, String, Method>();

    /**
     * Calls the method of Object given its name,
     * types of parameters and parameters themselves.
     * @param o object
     * @param methodName name of method
     * @param parameterTypes types of parameters
     * @param parameters actual parameters
     * @return the object returned by the called method
     * @throws Exception
     */
    public static synchronized Object callMethod(Object o,
            String methodName,
            Class[] parameterTypes,
            Object[] parameters) throws Exception {
        // Zero-argument calls use the separate name-keyed cache, and parameters is ignored for
        // them.
        if (parameterTypes == null || parameterTypes.length == 0) {
            return callMethod(o, methodName);
        }

        // Keyed on the runtime class, so each subclass gets its own entries. A null o throws
        // NullPointerException.
        Class clazz = o.getClass();

        Method method = null;

        // Maps parameter types to Method for this class and name. Class[] keys compare by
        // identity, hence the Arrays.equals scan.
        Map<Class[], Method> methodsMap = methodCache.get(
                clazz, methodName);

        if (methodsMap != null) {
            for (Map.Entry<Class[], Method> paramTypesEntry :
                    methodsMap.entrySet()) {
                if (Arrays.equals(parameterTypes, paramTypesEntry.getKey())) {
                    method = paramTypesEntry.getValue();
                }
            }
        } else {
            // Registered before getMethod runs, so a failed lookup leaves an empty map that later
            // calls reuse.
            methodsMap = new HashMap<Class[], Method>();
            methodCache.put(clazz, methodName, methodsMap);
        }

        if (method == null) {
            // Matches public methods, including inherited ones, by exact declared types.
            method = clazz.getMethod(methodName, parameterTypes);
            methodsMap.put(parameterTypes, method);
        }

        // Exceptions thrown by the target arrive wrapped in InvocationTargetException.
        return method.invoke(o, parameters);
    }

    /**
	 * Calls the method of Object given its name.
	 * @param o object
	 * @param methodName name of method
	 * @return the object returned by the called method
	 * @throws Exception
	 */
    public static synchronized Object callMethod(Object o,
            String methodName) throws Exception {
        Class clazz = o.getClass();

        Method method = noParamsMethodCache.get(
                clazz, methodName);

        if (method == null) {
            method = clazz.getMethod(methodName);
            noParamsMethodCache.put(clazz, methodName, method);
        }

        return method.invoke(o);
    }

    /**
	 * Returns the result of running no parameter methods.
	 * @param o object
	 * @param methodNames names of methods
	 * @return object, which is an array of return values
	 * @throws Exception
	 */
    public static synchronized Object[] callMethods(Object o,
            String[] methodNames) throws Exception {
        // Methods run in array order, and the first failure propagates and discards earlier
        // results.
        Object[] result = new Object[methodNames.length];
        for (int i = 0; i < methodNames.length; i++) {
            result[i] = callMethod(o, methodNames[i]);
        }
        return result;
    }
}
