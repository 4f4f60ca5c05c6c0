package beldetia.jchem.base.search.comparator;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens with several comparators in the order they were added; a target passes if it passes
 * all of them (the first refusal ends the test).
 */
public class CompositeScreenComparator<T> implements ScreenComparator<T> {

    private final List<ScreenComparator<? super T>> comparators = new ArrayList<>();

    public CompositeScreenComparator<T> add(ScreenComparator<? super T> comparator) {
        // Returns this so that adds can be chained. Comparators run in the order they were added.
        comparators.add(comparator);
        return this;
    }

    @Override
    public boolean check(T target) {
        for (ScreenComparator<? super T> c : comparators) {
            if (!c.check(target)) {
                return false;
            }
        }
        // With no comparators every target passes.
        return true;
    }
}
