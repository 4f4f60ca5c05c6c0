/*
 * Reports an estimate, in bytes, of the memory an object holds.
 */
package beldetia.jchem.db.index.columnwise.column;

public interface HasEstimatedSize {
    long getEstimatedSize();
}
