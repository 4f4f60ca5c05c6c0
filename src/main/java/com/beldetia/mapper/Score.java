package com.beldetia.mapper;

/**
 * Rates an object, e.g. how plausible the atom mapping of a reaction is. Higher is better.
 *
 * @param <T> the type of the rated objects
 */
public interface Score<T> {

    /**
     * @return the score of the object, at least 0
     */
    double score(T object);
}
