package beldetia.jchem.base.search.comparator;

/**
 * A screening test: tells whether a target may hold a hit of the query, from the target's
 * screening data alone. A false answer is final; a true one is checked by the matching.
 *
 * @param <T> the screening data the test reads
 */
@FunctionalInterface
public interface ScreenComparator<T> {

    /** True if the target passes the screen. */
    boolean check(T target);
}
