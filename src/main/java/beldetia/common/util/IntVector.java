package beldetia.common.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * A growable array of primitive ints.
 */
public class IntVector implements Cloneable {

    private int[] data;
    private int size;

    public IntVector() {
        this(10);
    }

    /** Creates an empty vector with the given initial capacity. */
    public IntVector(int capacity) {
        // A zero or negative capacity gives 1 instead of an empty array or
        // NegativeArraySizeException.
        data = new int[Math.max(capacity, 1)];
    }

    /** Creates a vector holding a copy of the given values. */
    public IntVector(int[] values) {
        // Copied, so later changes to the argument do not reach the vector.
        data = Arrays.copyOf(values, Math.max(values.length, 1));
        size = values.length;
    }

    private void ensureCapacity(int min) {
        if (min > data.length) {
            // Example: 10 slots holding 10 elements, plus 1 more, grow to 20.
            data = Arrays.copyOf(data, Math.max(min, data.length * 2));
        }
    }

    private void checkIndex(int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException("Index: " + i + ", size: " + size);
        }
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    /** Inserts the value at the given index, shifting later elements up. */
    public void add(int index, int value) {
        if (index < 0 || index > size) {
            throw new ArrayIndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
        ensureCapacity(size + 1);
        // arraycopy handles the overlapping shift correctly. Inserting at index == size appends.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    public void addAll(IntVector v) {
        ensureCapacity(size + v.size);
        // v.size is read before size is updated, so addAll(this) doubles the contents.
        System.arraycopy(v.data, 0, data, size, v.size);
        size += v.size;
    }

    public void addAll(int[] values) {
        ensureCapacity(size + values.length);
        System.arraycopy(values, 0, data, size, values.length);
        size += values.length;
    }

    /** Returns a read-only list view of the elements. */
    public List<Integer> asUnmodifiableList() {
        // The view is live and follows later adds and clears. Out-of-range get throws through
        // checkIndex.
        return new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                return IntVector.this.get(index);
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    public void clear() {
        // Old values stay in the array; setSize zeroes them again when growing.
        size = 0;
    }

    @Override
    public IntVector clone() {
        try {
            IntVector v = (IntVector) super.clone();
            // The backing array is copied, so the clone and the original never share storage.
            v.data = data.clone();
            return v;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    public int firstElement() {
        checkIndex(0);
        return data[0];
    }

    public int lastElement() {
        // On an empty vector this checks index -1 and throws.
        checkIndex(size - 1);
        return data[size - 1];
    }

    public int get(int index) {
        checkIndex(index);
        return data[index];
    }

    public void set(int index, int value) {
        checkIndex(index);
        data[index] = value;
    }

    /** @return the first index of the value, or -1 */
    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Binary search in a vector sorted in ascending order.
     * @return the index of the value, or a negative number (-(insertion point) - 1) if absent
     */
    public int indexOfWithBinarySearch(int value) {
        // Searches only the first size elements and needs them sorted ascending; otherwise the
        // result is undefined.
        return Arrays.binarySearch(data, 0, size, value);
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** Removes the first occurrence of the value. @return true if it was found */
    public boolean removeElement(int value) {
        int i = indexOf(value);
        if (i < 0) {
            return false;
        }
        // Shifts the tail left by one over the removed element.
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
        return true;
    }

    /** Removes and returns the last element. */
    public int removeLast() {
        checkIndex(size - 1);
        return data[--size];
    }

    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            int t = data[i];
            data[i] = data[j];
            data[j] = t;
        }
    }

    /** Sets the size; new elements are zero, elements beyond the new size are dropped. */
    public void setSize(int newSize) {
        ensureCapacity(newSize);
        if (newSize > size) {
            // Needed because clear, removeLast and removeElement leave old values in the array.
            Arrays.fill(data, size, newSize, 0);
        }
        size = newSize;
    }

    public int size() {
        return size;
    }

    /** Sorts the elements in ascending order. */
    public void sort() {
        Arrays.sort(data, 0, size);
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
