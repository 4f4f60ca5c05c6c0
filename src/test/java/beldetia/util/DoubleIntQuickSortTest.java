package beldetia.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DoubleIntQuickSortTest {

    @Test
    public void indexesFollowTheirValues() {
        double[] v = {0.5, 0.1, 0.9, 0.1, 0.3};
        int[] idx = {0, 1, 2, 3, 4};
        new DoubleIntQuickSort(+1, v, idx).qsort();
        assertArrayEquals(new double[] {0.1, 0.1, 0.3, 0.5, 0.9}, v, 0);
        for (int i = 0; i < idx.length; i++) {
            // The original values are rebuilt inline, so each index must still point at the value
            // it started with; idx is permuted together with v.
            assertArrayEquals(new double[] {new double[] {0.5, 0.1, 0.9, 0.1, 0.3}[idx[i]]}, new double[] {v[i]}, 0);
        }
        new DoubleIntQuickSort(-1, v, idx).qsort();
        assertArrayEquals(new double[] {0.9, 0.5, 0.3, 0.1, 0.1}, v, 0);
        // Only the first three indexes are checked, because the two 0.1 values come from indexes 1
        // and 3 and their order is not fixed.
        assertArrayEquals(new int[] {2, 0, 4}, new int[] {idx[0], idx[1], idx[2]});
    }
}
