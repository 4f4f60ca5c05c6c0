/*
 * A row view into a MolIndexColumnwiseStore: it holds only the store and a row index, and each
 * getter reads that row from the matching store column on every call. Nothing is cached here, so a
 * later set on the same index in the store changes what this entry returns. Instances come from
 * the store's get, which checks the index against the entry count first.
 */
package beldetia.jchem.db.index.columnwise;

import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;

import com.beldetia.util.sizeinfo.NoSize;

public class ColumnwiseStoreIndexEntry implements MolIndexEntry {

     @NoSize
     private final MolIndexColumnwiseStore columnwiseStore;

    private final int myIndex;

    ColumnwiseStoreIndexEntry(MolIndexColumnwiseStore columnwiseStore, int index) {
        this.columnwiseStore = columnwiseStore;
        myIndex = index;
    }

    @Override
    public int getCacheIndex() {
        return myIndex;
    }

    @Override
    public int getCdId() {
        return columnwiseStore.cdIdColumn.get(myIndex);
    }

    @Override
    public byte[] getOriginalStructure() {
        return columnwiseStore.origStructureColumn.get(myIndex);
    }

    @Override
    public StructureFlagSet getFlags() {
        return columnwiseStore.flagsColumn.get(myIndex);
    }

    @Override
    public byte[] getSearchStructure() {
        // The column keeps the persisted format type together with the bytes; only the bytes are
        // handed out here.
        SearchStructureWithType searchStructureWithType = columnwiseStore.searchStructureColumn.get(myIndex);
        return searchStructureWithType.getData();
    }


    @Override
    public Fingerprint getFingerprint() {
        return columnwiseStore.fpColumn.get(myIndex);
    }

    @Override
    public final boolean isNoRingInfoInFp() {
        return getFlags().isNoRingInfoInFp();
    }

    @Override
    public int getHash() {
        return columnwiseStore.hashColumn.get(myIndex);
    }

    @Override
    public int getTautomerHash() {
        return columnwiseStore.tautomerHashColumn.get(myIndex);
    }
    @Override
    public int[] getTautomerFragmentHash() {
        // The store writes null here for a one-element (or null) fragment hash array, and this
        // fallback then yields a one-element array holding the whole-structure tautomer hash.
        int[] hashCodes = columnwiseStore.tautomerFragHashColumn.get(myIndex);
        if (hashCodes != null) {
            return hashCodes;
        }
        return new int[]{columnwiseStore.tautomerHashColumn.get(myIndex)};
    }
    @Override
    public byte[] getScreenDescriptor() {
        return columnwiseStore.screenDescriptorColumn.get(myIndex);
    }

    @Override
    public byte[] getMdData() {
        return columnwiseStore.mdColumn.get(myIndex);
    }

    public MolIndexColumnwiseStore getCorrespondingStore() {
        return columnwiseStore;
    }

    @Override
    public byte[] getExtraInformation() {
        return columnwiseStore.extraInformationColumn.get(myIndex);
    }

    @Override
    public int hashCode() {
        return getCacheIndex();
    }
}
