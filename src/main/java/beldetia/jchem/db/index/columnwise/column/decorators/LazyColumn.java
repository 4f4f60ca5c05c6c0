/*
 * Defers any use of the delegate until a non-null value arrives. Before then, null writes are
 * dropped and every read returns null.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.db.index.columnwise.column.IndexColumn;

/***
 * Hold one object reference pointing to a large backend column, used only
 * once a non null value is inserted. 
 *
 */

public class LazyColumn<T> implements IndexColumn<T> {

    private static final long HEADER_SIZE = 32;
    private boolean useDelegate = false;

    private final IndexColumn<T> delegate;

    public LazyColumn(IndexColumn<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public long getEstimatedSize() {
        // Counts the delegate's size even while it is unused.
        return HEADER_SIZE + delegate.getEstimatedSize();
    }

    @Override
    public void set(int index, T value) {
        if (useDelegate) {
            delegate.set(index, value);
        } else if (value != null) {
            // Back-fills indexes 0 to index-1 with nulls so the delegate matches earlier reads;
            // for example, a first non-null write at 3 first sets 0, 1 and 2 to null.
            initalizeDelegateWithNulls(index);
            useDelegate = true;
            delegate.set(index, value);
        }

    }

    private void initalizeDelegateWithNulls(int index) {
        for (int i = 0; i < index; i++) {
            delegate.set(i, null);
        }
    }

    @Override
    public T get(int index) {
        return useDelegate ? delegate.get(index) : null;
    }

}
