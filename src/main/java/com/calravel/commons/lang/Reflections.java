/*
 * Creates objects by reflection, taking the first public constructor in getConstructors order
 * whose parameter count and types accept the arguments, with primitive parameters matched through
 * their boxed classes.
 */
package com.calravel.commons.lang;

import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class Reflections {
    private Reflections() {
    }

    /**
     * Creates an instance through the public constructor whose parameters take the arguments; null
     * or no arguments mean the no-argument constructor. A constructor that throws gives an
     * InvocationTargetException.
     */
    public static <T> T create(Class<T> cls, @Nullable Object... args)
            throws NoSuchMethodException, InvocationTargetException {
        Object[] values = args == null ? new Object[0] : args;
        for (Constructor<?> c : cls.getConstructors()) {
            if (accepts(c.getParameterTypes(), values)) {
                try {
                    // An InvocationTargetException from a throwing constructor passes through;
                    // access and abstract-class failures become IllegalStateException.
                    return cls.cast(c.newInstance(values));
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new NoSuchMethodException(cls.getName() + " has no public constructor for the arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] values) {
        if (types.length != values.length) return false;
        for (int i = 0; i < types.length; i++) {
            // int.class never matches an Integer through isInstance, so primitives are compared
            // through their wrapper class.
            Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            // A null argument fits any reference parameter but no primitive one.
            if (values[i] == null ? types[i].isPrimitive() : !type.isInstance(values[i])) return false;
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        // Reads element 0 of a new one-element primitive array, which reflection returns boxed;
        // for int.class the default 0 comes back as an Integer, giving Integer.class.
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(primitive, 1), 0).getClass();
    }
}
