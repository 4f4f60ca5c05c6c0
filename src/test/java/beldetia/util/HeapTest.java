package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeapTest {

    @Test
    public void greatestKeyFirstAndTiesByItem() throws Heap.HeapException {
        Heap h = new Heap(5);
        h.add(7, 0.5f);
        h.add(3, 0.9f);
        h.add(9, 0.5f);
        h.add(1, 0.1f);
        h.add(4, 0.5f);
        long[] order = new long[5];
        for (int i = 0; i < 5; i++) {
            order[i] = h.remove();
        }
        // Key 0.9 leaves first. The three 0.5 ties leave by ascending item (4, 7, 9), and the 0.1
        // key leaves last.
        assertEquals("[3, 4, 7, 9, 1]", java.util.Arrays.toString(order));
        assertTrue(h.isEmpty());
    }

    @Test(expected = Heap.HeapException.class)
    public void readingEmptyHeapFails() throws Heap.HeapException {
        // Reading the top of an empty heap throws rather than returning a value.
        new Heap(2).top();
    }

    @Test(expected = Heap.HeapException.class)
    public void overfillingFails() throws Heap.HeapException {
        Heap h = new Heap(1);
        h.add(1, 1);
        // The capacity of 1 is fixed at construction, so the second add throws.
        h.add(2, 2);
    }
}
