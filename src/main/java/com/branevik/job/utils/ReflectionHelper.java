package com.branevik.job.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls into libraries that are only on the runtime class path.
 */
public class ReflectionHelper {

    /**
     * Calls the public method of that name and parameter types on the target, and throws the
     * method's own exception.
     */
    public static Object invoke(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = findMethod(target.getClass(), name, types);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * The method as declared by a public class or interface, since the target's own class may not
     * be public.
     */
    private static Method findMethod(Class<?> c, String name, Class<?>[] types) {
        if (c == null) {
            return null;
        }
        if (Modifier.isPublic(c.getModifiers())) {
            try {
                return c.getMethod(name, types);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        for (Class<?> i : c.getInterfaces()) {
            Method method = findMethod(i, name, types);
            if (method != null) {
                return method;
            }
        }
        return findMethod(c.getSuperclass(), name, types);
    }

    public static Class<?> getClass(String name) throws Exception {
        return Class.forName(name);
    }

    public static Object getStaticField(String className, String field) throws Exception {
        return getClass(className).getField(field).get(null);
    }
}
