package com.beldetia.alchemist.utils.filtering;

/**
 * Allows to filter data by a condition defined in the check method.
 *
 * @param <T> The type of the data which to check.
 */
public interface Filter<T> {

    /**
     * Check the data.
     * @param data the data which to check.
     * @return <code>true</code> the data passes the check.
     */
    boolean check(T data);
}
