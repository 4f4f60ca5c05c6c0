package com.beldetia.apidiscovery;

import com.beldetia.apidiscovery.annotations.Creator;
import com.google.common.annotations.Beta;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A creator method of an object bound to one argument value.
 *
 * @param <T> type of the object created
 */
@Beta
public class CreatorWrapper<T> {

    private final Object source;
    private final Method method;
    private final Object argument;

    CreatorWrapper(Object source, Method method, Object argument) {
        this.source = source;
        this.method = method;
        this.argument = argument;
    }

    int getOrder() {
        // The method must carry @Creator; without it, getAnnotation returns null and this throws.
        return method.getAnnotation(Creator.class).order();
    }

    /**
     * Returns the argument the creator is called with.
     */
    public Object getArgument() {
        return argument;
    }

    /**
     * Calls the creator method with the argument.
     */
    @SuppressWarnings("unchecked")
    public T create() {
        try {
            // The cast is not checked here, so a wrong type fails where the result is used.
            return (T) method.invoke(source, argument);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot call " + method, e);
        } catch (InvocationTargetException e) {
            // The creator's own exception becomes the cause, not the reflection wrapper.
            throw new IllegalArgumentException("Creator " + method + " failed", e.getCause());
        }
    }
}
