package beldetia.math.discrete;

import java.util.NoSuchElementException;

/**
 * Iterates over the k-element combinations of {0, ..., n-1} in lexicographic order; each
 * combination is an increasing array of k indices.
 */
public class CombinationIterator {
    private final int n;
    private final int[] current;
    private boolean hasNext;

    public CombinationIterator(int n, int k) {
        this.n = n;
        current = new int[k];
        for (int i = 0; i < k; i++) {
            current[i] = i;
        }
        // A k greater than n gives no combinations; k = 0 gives exactly one, the empty array.
        hasNext = k >= 0 && k <= n;
    }

    public boolean hasNext() {
        return hasNext;
    }

    /** The next combination (a new array). */
    public int[] next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        // The copy is taken before advancing, so callers can keep the returned arrays.
        int[] result = current.clone();
        int k = current.length;
        int i = k - 1;
        // Position i is at its maximum when it equals n - k + i. For example, with n = 5 and k =
        // 3, {1, 3, 4} advances at position 0 to {2, 3, 4}.
        while (i >= 0 && current[i] == n - k + i) {
            i--;
        }
        if (i < 0) {
            hasNext = false;
        } else {
            current[i]++;
            for (int j = i + 1; j < k; j++) {
                current[j] = current[j - 1] + 1;
            }
        }
        return result;
    }
}
