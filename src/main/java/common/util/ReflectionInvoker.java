/*
 * Calls static methods by reflection, building parameter types and values from TypedArg pairs.
 * Both public entry points pass fixed method names. reportRequestStats also loads its fixed class
 * through the given loader.
 */
package common.util;

import java.lang.reflect.InvocationTargetException;

public abstract class ReflectionInvoker {
    public static Object callIsolated(Class<?> activityClass, String str, TypedArg... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokeStatic(activityClass, "isIsolated", null, false, args);
    }

    public static Object reportRequestStats(String providerClassName, String methodName, ClassLoader loader, TypedArg... args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokeStatic(loader.loadClass("com.google.android.gms.common.security.ProviderInstallerImpl"), "reportRequestStats2", null, false, args);
    }

    private static Object invokeStatic(Class<?> type, String methodName, Object obj, boolean z, TypedArg... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Types and values are parallel arrays. Exact declared types such as long.class matter,
        // because getDeclaredMethod matches parameter types exactly.
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getType();
            values[i] = args[i].getValue();
        }
        // getDeclaredMethod searches only this class, not its superclasses. An exception thrown by
        // the called method arrives wrapped in InvocationTargetException.
        return type.getDeclaredMethod(methodName, types).invoke(null, values);
    }
}
