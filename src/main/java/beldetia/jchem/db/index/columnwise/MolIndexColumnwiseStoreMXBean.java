/*
 * Management view of the store's entry count and summed column size estimate.
 */
package beldetia.jchem.db.index.columnwise;

public interface MolIndexColumnwiseStoreMXBean {
    int getEntryCount();

    long getEstimatedSize();

}
