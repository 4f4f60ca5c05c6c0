/*
 * Holds any object per index in a list padded with nulls. It keeps a running total of element
 * sizes, so the estimate needs no walk over the list. Subclasses supply getSizeOf; the base
 * version returns zero, so then only the list's own footprint is counted.
 */
package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GenericColumn<T> implements IndexColumn<T> {
    private static final long HEADER_SIZE = 96;
    private static final double ARRAY_LIST_CAPACITY_FACTOR = 1.5;

    protected long totalSizeOfElements = 0;
    private List<T> list = new ArrayList<T>();

    private void ensureCapacity( int index){
        // Setting index 5 on an empty list appends six nulls, so list.set never goes out of range.
        int requiredCapacity = index + 1;
        if (requiredCapacity > list.size()) {
            list.addAll(
                    Collections.<T>nCopies(
                            requiredCapacity - list.size(),
                            null));
        }
    }

    @Override
    public long getEstimatedSize() {
        // The backing array is assumed to be half again the list size: 100 elements count as 150
        // references, rounded up.
        long listShallowSize = SizeConstants.roundUp(
                (int)(list.size() * ARRAY_LIST_CAPACITY_FACTOR) * SizeConstants.REFERENCE_SIZE);
        return HEADER_SIZE + listShallowSize + totalSizeOfElements;
    }

    @Override
    public void set(int index, T element) {
        ensureCapacity(index);

        // The old element's rounded size is subtracted before the new one's is added, so replacing
        // a value does not count it twice.
        T oldElement = get(index);
        totalSizeOfElements -= SizeConstants.roundUp(getSizeOf(oldElement));
        totalSizeOfElements += SizeConstants.roundUp(getSizeOf(element));

        list.set(index, element);
    }

    protected long getSizeOf(T element) {
        return 0;
    }

    @Override
    public T get(int index) {
        return list.get(index);
    }
}
