package beldetia.util;

import java.util.Arrays;

/**
 * A binary max-heap of int items ordered by float keys; equal keys come out in ascending item
 * order. It has a fixed capacity, and raises a {@link HeapException} when it is overfilled or
 * read empty.
 */
public class Heap {

    /** Error of heap use: overflow or reading an empty heap. */
    public static class HeapException extends Exception {
        private static final long serialVersionUID = 1L;

        public HeapException() {
        }

        public HeapException(String message) {
            super(message);
        }

        public HeapException(String message, Throwable cause) {
            super(message, cause);
        }

        public HeapException(Throwable cause) {
            super(cause);
        }
    }

    private float[] keys;
    /**
     * Items are held as long, and add, top and remove take and return long.
     */
    private long[] items;
    private int size;

    /**
     * Creates a heap of the given capacity.
     */
    public Heap(int capacity) {
        // The capacity is at least 1: a zero or negative request gives a one-slot heap.
        keys = new float[Math.max(1, capacity)];
        items = new long[keys.length];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int capacity() {
        return keys.length;
    }

    public void clear() {
        // Only the count is reset. Old slots are overwritten by later adds.
        size = 0;
    }

    /**
     * Adds an item.
     * @throws HeapException if the heap is full
     */
    public void add(long item, float key) throws HeapException {
        if (size == keys.length) {
            throw new HeapException("heap is full (" + size + " items)");
        }
        int i = size++;
        keys[i] = key;
        items[i] = item;
        // Sift up. The parent of slot i is (i - 1) / 2; e.g. slot 4's parent is slot 1.
        while (i > 0 && before(i, (i - 1) / 2)) {
            swap(i, (i - 1) / 2);
            i = (i - 1) / 2;
        }
    }

    /** Returns the key of the top item. */
    public float topKey() throws HeapException {
        check();
        return keys[0];
    }

    /** Returns the top item. */
    public long top() throws HeapException {
        check();
        return items[0];
    }

    /** Removes and returns the top item. */
    public long remove() throws HeapException {
        check();
        long top = items[0];
        // The last item moves to the root and sinks. When the heap held one item, size becomes 0
        // and the loop stops at once.
        size--;
        keys[0] = keys[size];
        items[0] = items[size];
        int i = 0;
        while (true) {
            int l = 2 * i + 1;
            int r = l + 1;
            int m = i;
            if (l < size && before(l, m)) {
                m = l;
            }
            if (r < size && before(r, m)) {
                m = r;
            }
            if (m == i) {
                break;
            }
            swap(i, m);
            i = m;
        }
        return top;
    }

    private void check() throws HeapException {
        if (size == 0) {
            throw new HeapException("heap is empty");
        }
    }

    private boolean before(int a, int b) {
        // A larger key comes first, and on equal keys the smaller item does. This fixes the output
        // order of ties. A NaN key is neither greater than nor equal to any key.
        return keys[a] > keys[b] || (keys[a] == keys[b] && items[a] < items[b]);
    }

    private void swap(int a, int b) {
        float k = keys[a];
        keys[a] = keys[b];
        keys[b] = k;
        long t = items[a];
        items[a] = items[b];
        items[b] = t;
    }

    @Override
    public String toString() {
        // Shows only the live items, in array order rather than removal order.
        return "Heap" + Arrays.toString(Arrays.copyOf(items, size));
    }
}
