package beldetia.calculations.clean;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import org.junit.Test;

public class OptimizationTest {

    @Test
    public void quickSortSortsThroughTheSortable() {
        // The fixed seed keeps the data reproducible. Values 0-9 force duplicates, and sizes 0 and
        // 1 pass the ranges (0, -1) and (0, 0).
        Random r = new Random(7);
        for (int n : new int[] {0, 1, 2, 3, 17, 200}) {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                a[i] = r.nextInt(10);
            }
            int[] expected = a.clone();
            java.util.Arrays.sort(expected);
            // The sort reaches the data only through isGreater and swap, so the array captured by
            // the closure is sorted in place.
            Optimization.quickSort(0, n - 1, new Optimization.Sortable() {
                public boolean isGreater(int i, int j) {
                    return a[i] > a[j];
                }

                public void swap(int i, int j) {
                    int t = a[i];
                    a[i] = a[j];
                    a[j] = t;
                }
            });
            assertArrayEquals(expected, a);
        }
    }
}
