/*
 * Records nulls in a bitmap and keeps them out of the backend column.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.db.index.columnwise.column.IndexColumn;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.BitSet;

public class NullFilteringColumn<T> implements IndexColumn<T> {

    static final long HEADER_SIZE = 64;

    private IndexColumn<T> backendColumn;
    private BitSet nullElements;

    public NullFilteringColumn(IndexColumn<T> backendColumn) {
        this.backendColumn = backendColumn;
        nullElements = new BitSet();
    }

    @Override
    public long getEstimatedSize() {
        // bit count to bytes
        return HEADER_SIZE + SizeConstants.roundUp(nullElements.size() / 8) + backendColumn.getEstimatedSize();
    }

    @Override
    public void set(int index, T value) {
        if (value == null) {
            // The backend keeps any older value here, but the set bit hides it on reads.
            nullElements.set(index);
        } else {
            // The backend write happens before the bit is cleared, so if the write throws, the
            // index still reads as null.
            backendColumn.set(index, value);
            nullElements.clear(index);
        }
    }

    @Override
    public T get(int index) {
        return nullElements.get(index) ? null : backendColumn.get(index);
    }

}
