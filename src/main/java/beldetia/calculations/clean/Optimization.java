package beldetia.calculations.clean;

/**
 * Sorting helper that works on any indexable collection through {@link Sortable}.
 */
public class Optimization {

    /**
     * Access to the elements being sorted, by index.
     */
    public interface Sortable {
        /** Tells whether element i must come after element j. */
        boolean isGreater(int i, int j);

        /** Swaps elements i and j. */
        void swap(int i, int j);
    }

    /**
     * Sorts the elements from index lo to hi (both inclusive) in ascending order.
     */
    public static void quickSort(int lo, int hi, Sortable s) {
        while (lo < hi) {
            // The unsigned shift keeps the midpoint right even when lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            s.swap(mid, hi); // pivot at hi
            int store = lo;
            for (int i = lo; i < hi; i++) {
                // Elements equal to the pivot stay on the right side.
                if (s.isGreater(hi, i)) {
                    s.swap(i, store++);
                }
            }
            s.swap(store, hi);
            // recurse into the smaller part, loop over the larger one
            if (store - lo < hi - store) {
                // Each recursive call gets at most half the range, so the stack depth stays within
                // log2 of its size.
                quickSort(lo, store - 1, s);
                lo = store + 1;
            } else {
                quickSort(store + 1, hi, s);
                hi = store - 1;
            }
        }
    }
}
