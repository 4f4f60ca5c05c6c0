package com.beldetia.apidiscovery.interfaces;

import com.google.common.annotations.Beta;

/**
 * Builder of an immutable parameter object.
 *
 * @param <T> type of the object built
 */
@Beta
public interface ParameterBuilder<T> {

    /**
     * Returns a new object with the values set so far.
     */
    T build();

}
