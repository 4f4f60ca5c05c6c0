/*
 * Stores one value per integer index, read and written by position, and reports its estimated
 * size.
 */
package beldetia.jchem.db.index.columnwise.column;

public interface IndexColumn<T> extends HasEstimatedSize {
    void set(int index, T element);

    T get(int index);
}
