package com.beldetia.apidiscovery;

import com.beldetia.calculations.io.Sink;
import com.google.common.annotations.Beta;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * How the values of a parametrized object's parameter fields are set.
 */
@Beta
public enum ParameterSetMode {

    /** The field is written directly. */
    FIELD {
        @Override
        Sink<Object> wrap(final Object host, final Field field) {
            return new Sink<Object>() {
                @Override
                public void put(Object value) {
                    try {
                        // Skips any setter checks. The field must be accessible, or the call fails
                        // with IllegalStateException.
                        field.set(host, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Cannot set " + field, e);
                    }
                }
            };
        }
    },

    /**
     * The value goes through the host's public one-argument method named like the field (the builder
     * style, e.g. {@code length(int)} for the field {@code length}), so the setter's checks apply.
     */
    SETTERMETHOD {
        @Override
        Sink<Object> wrap(final Object host, final Field field) {
            // Looked up once when wrapping, so a missing setter fails here, not on put.
            final Method setter = findSetter(host.getClass(), field);
            return new Sink<Object>() {
                @Override
                public void put(Object value) {
                    try {
                        setter.invoke(host, value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Cannot call " + setter, e);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        // Unchecked exceptions from the setter pass through unchanged, so its
                        // validation errors reach the caller. Checked ones are wrapped.
                        throw cause instanceof RuntimeException ? (RuntimeException) cause
                                : new IllegalStateException(cause);
                    }
                }
            };
        }
    };

    /**
     * Returns the sink that sets the field of the host object.
     */
    abstract Sink<Object> wrap(Object host, Field field);

    private static Method findSetter(Class<?> c, Field field) {
        // Only public methods are searched, inherited ones included. The parameter type must equal
        // the field type exactly, so an int field needs length(int), not length(Integer) or
        // length(long).
        for (Method m : c.getMethods()) {
            if (m.getName().equals(field.getName()) && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0].equals(field.getType())) {
                return m;
            }
        }
        throw new IllegalArgumentException("No setter method " + field.getName() + "(" + field.getType().getName()
                + ") in " + c.getName());
    }
}
