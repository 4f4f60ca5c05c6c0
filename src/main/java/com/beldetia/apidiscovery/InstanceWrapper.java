package com.beldetia.apidiscovery;

import com.beldetia.apidiscovery.annotations.Description;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

/**
 * An instance found by discovery (a service, an enum constant or a new object) with its description.
 *
 * @param <T> type of the instance
 */
@Beta
public class InstanceWrapper<T> {

    private final T instance;

    InstanceWrapper(T instance) {
        this.instance = instance;
    }

    /**
     * Returns the wrapped instance.
     */
    public T get() {
        return instance;
    }

    /**
     * Returns the short name of the instance's description, or its string form when it has none.
     */
    public String getShortName() {
        Optional<Description> d = Discovery.getAnnotationIfPresent(Description.class, instance);
        // Without a description the instance's toString is used, so the instance must not be null
        // then.
        return d.isPresent() ? d.get().shortName() : instance.toString();
    }

    @Override
    public String toString() {
        // Lists and combo boxes showing the wrapper display the short name.
        return getShortName();
    }
}
