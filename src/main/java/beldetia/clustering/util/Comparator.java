package beldetia.clustering.util;

/**
 * Order of elements used to sort a {@link SimpleRAIterateAccess}.
 *
 * @param <E> the element type
 */
public interface Comparator<E> {

    /** Tells whether a must come after b. */
    boolean isGreater(E a, E b);
}
