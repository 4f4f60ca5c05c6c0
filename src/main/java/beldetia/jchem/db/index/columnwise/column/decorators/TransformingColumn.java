/*
 * Stores values of one type in a backend column of another, converting on each set and get. The
 * converter is chosen per value on insert and per index on read. By default both choices return
 * the single transformer, and subclasses override these two hooks to vary it. The size estimate is
 * the backend's alone.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.db.index.columnwise.column.IndexColumn;

public class TransformingColumn<O, T> implements IndexColumn<O> {

    private IndexColumn<T> backendColumn;
    private ElementTransformer<O, T> elementTransformer;

    public TransformingColumn(IndexColumn<T> backendColumn, ElementTransformer<O, T> transformer) {
        this.backendColumn = backendColumn;
        this.elementTransformer = transformer;
    }

    @Override
    public long getEstimatedSize() {
        return backendColumn.getEstimatedSize();
    }

    @Override
    public void set(int index, O value) {
        // Nulls reach the transformer as well, so each transformer decides how a null value is
        // stored.
        backendColumn.set(index, getElementTransformerForInsert(value).transform(value));
    }

    @Override
    public O get(int index) {
        // Indexes that were never written give whatever the backend returns, often null, which
        // transformBack must handle.
        return getElementTransformerForRetrieve(index).transformBack(backendColumn.get(index));
    }

    protected ElementTransformer<O, T> getElementTransformerForInsert(O newElement) {
        return elementTransformer;
    }

    protected ElementTransformer<O, T> getElementTransformerForRetrieve(int index) {
        return elementTransformer;
    }

}
