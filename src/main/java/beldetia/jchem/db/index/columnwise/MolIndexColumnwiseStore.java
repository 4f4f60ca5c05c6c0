/*
 * Holds molecule index entries column by column: each attribute lives in its own column, all
 * addressed by the same row index. set writes one entry across every column and grows the entry
 * count, get wraps a row index in a ColumnwiseStoreIndexEntry that reads back through those
 * columns, and the iterator walks a given list of row indexes through get. The constructor builds
 * all columns, then gathers them by reflection for size estimates and registers the store for
 * management.
 */
package beldetia.jchem.db.index.columnwise;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.storage.StructureFlag;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MolIndexStore;
import beldetia.jchem.db.index.columnwise.column.ByteArrayColumn;
import beldetia.jchem.db.index.columnwise.column.ByteColumn;
import beldetia.jchem.db.index.columnwise.column.Column;
import beldetia.jchem.db.index.columnwise.column.HasEstimatedSize;
import beldetia.jchem.db.index.columnwise.column.IndexColumn;
import beldetia.jchem.db.index.columnwise.column.IntArrayColumn;
import beldetia.jchem.db.index.columnwise.column.IntColumn;
import beldetia.jchem.db.index.columnwise.column.NIOFixedWidthColumn;
import beldetia.jchem.db.index.columnwise.column.block.BlockOrganizedColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.ByteArrayToByteBufferTransformer;
import beldetia.jchem.db.index.columnwise.column.decorators.LazyColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.NullFilteringColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.StructureFlagSetToByteTransformer;
import beldetia.jchem.db.index.columnwise.column.decorators.TransformingColumn;
import beldetia.jchem.db.index.columnwise.column.fingerprint.LongArrayAccessor;
import beldetia.jchem.db.index.columnwise.column.fingerprint.LongArrayBlockAllocator;
import beldetia.jchem.db.jmx.MBeanManager;
import beldetia.jchem.db.model.Fingerprint;

import com.beldetia.util.sizeinfo.SizeInfo;
import com.beldetia.util.sizeinfo.SizeInfoFactory;
import com.google.common.base.Preconditions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MolIndexColumnwiseStore implements MolIndexStore, MolIndexColumnwiseStoreMXBean {

    /**
     * Page size given to the block-organised fingerprint column and the fixed-width screen
     * descriptor column.
     */
    private static final int ELEMENTS_PER_PAGE = 1024;

    static {
        // Flag sets are stored one byte each, so more than eight flag kinds would not fit; the
        // class then fails to load.
        if (StructureFlag.values().length > 8)
            throw new IllegalArgumentException("Flags column should store int values instead of bytes.");
    }

    @Column
    IntColumn cdIdColumn;
    @Column
    IndexColumn<byte[]> origStructureColumn;
    @Column
    IndexColumn<SearchStructureWithType> searchStructureColumn;

    @Column
    IndexColumn<StructureFlagSet> flagsColumn;

    @Column
    IndexColumn<Fingerprint> fpColumn;

    @Column
    IntColumn hashColumn;
    @Column
    IntColumn tautomerHashColumn;
    @Column
    IndexColumn<int[]> tautomerFragHashColumn;

    @Column
    IndexColumn<byte[]> screenDescriptorColumn;

    @Column
    IndexColumn<byte[]> mdColumn;

    @Column
    IndexColumn<byte[]> extraInformationColumn;

    private Collection<HasEstimatedSize> columnsList = Collections.emptyList();

    /**
     * One past the highest row index ever set; get rejects indexes at or beyond it.
     */
    private int entryCount;

    public MolIndexColumnwiseStore(int fingerprintIntCount, int screenDescriptorByteCount, boolean useSmilesCompressor) {

        cdIdColumn = new IntColumn();
        origStructureColumn = new LazyColumn<byte[]>(new ByteArrayColumn());
        // Must exist before the search structure column is built, because that column receives it.
        flagsColumn = new TransformingColumn<StructureFlagSet, Byte>(new ByteColumn(),
                new StructureFlagSetToByteTransformer());
        searchStructureColumn = SearchStructureColumnFactory.createColumn(useSmilesCompressor, flagsColumn);
        // For example 5 ints give 5 / 2 + 1 = 3 longs, while 4 ints give 4 / 2 + 0 = 2.
        int fpSizeInLong = fingerprintIntCount / 2 + (fingerprintIntCount & 1);// int count rounded up to whole longs
        fpColumn = new BlockOrganizedColumn<>(fpSizeInLong, ELEMENTS_PER_PAGE,
                new LongArrayBlockAllocator(), new LongArrayAccessor(fpSizeInLong));
        hashColumn = new IntColumn();
        tautomerHashColumn = new IntColumn();
        tautomerFragHashColumn = new LazyColumn<int[]>(new IntArrayColumn());
        // Screen descriptors pass through a null-filtering layer and are converted to fixed-width
        // buffers of screenDescriptorByteCount bytes each.
        screenDescriptorColumn = new LazyColumn<byte[]>(
                new NullFilteringColumn<byte[]>(
                new TransformingColumn<>(new NIOFixedWidthColumn(screenDescriptorByteCount,
                        ELEMENTS_PER_PAGE), new ByteArrayToByteBufferTransformer(screenDescriptorByteCount))));
        mdColumn = new LazyColumn<byte[]>(new ByteArrayColumn());
        extraInformationColumn = new LazyColumn<byte[]>(new ByteArrayColumn());

        // Runs after every column field is assigned, so the reflective scan reads the finished
        // columns.
        columnsList = collectColumns();

        // Makes the entry count and estimated size visible through the MXBean interface.
        MBeanManager.register(this);
    }

    private Collection<HasEstimatedSize> collectColumns() {
        List<HasEstimatedSize> result = new ArrayList<HasEstimatedSize>();
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getAnnotation(Column.class) != null) {
                Preconditions.checkState(HasEstimatedSize.class.isAssignableFrom(field.getType()), "Column '" + field + "' must implement '" + HasEstimatedSize.class.getName() + "' interface.");
                try {
                    result.add((HasEstimatedSize) field.get(this));
                } catch (Exception e) {
                }
            }

        }
        return result;
    }

    @Override
    public MolIndexEntry get(int index) {
        if (index < 0 || index >= entryCount) {
            throw new IndexOutOfBoundsException("Invalid index " + index + " , entry count: " + entryCount);
        }

        return new ColumnwiseStoreIndexEntry(this, index);
    }

    @Override
    public int getEntryCount() {
        return entryCount;
    }

    /**
     * Measures the deep size of the whole object graph, unlike getEstimatedSize, which only sums
     * each column's own estimate.
     */
    public long getCalculatedSize() {
        SizeInfo si = SizeInfoFactory.newCalculatedInstance();
        return si.deepSizeOf(this);
    }

    @Override
    public long getEstimatedSize() {
        long totalSize = 0;
        for (HasEstimatedSize col : columnsList) {
            totalSize += col.getEstimatedSize();
        }
        return totalSize;
    }

    @Override
    public void set(int idx, MolIndexEntry molIndexEntry) {
        // Writes every column at idx; an existing row may be overwritten, and the entry count
        // never shrinks.
        cdIdColumn.set(idx, molIndexEntry.getCdId());
        origStructureColumn.set(idx, molIndexEntry.getOriginalStructure());
        // The persisted format type is derived from the entry's flags and kept alongside the
        // search structure bytes.
        searchStructureColumn.set(
                idx,
                new SearchStructureWithType(
                        PersistedFormatType.fromStructureFlagSet(molIndexEntry.getFlags()),
                        molIndexEntry.getSearchStructure()
                )
        );
        flagsColumn.set(idx, molIndexEntry.getFlags());
        fpColumn.set(idx, molIndexEntry.getFingerprint());
        hashColumn.set(idx, molIndexEntry.getHash());
        tautomerHashColumn.set(idx, molIndexEntry.getTautomerHash());
        int[] tautomerFragmentHash = molIndexEntry.getTautomerFragmentHash();
        // For example a fragment hash of {42} is stored as null and later read back by the entry
        // as {tautomerHash}.
        if (tautomerFragmentHash != null && tautomerFragmentHash.length == 1) {
            tautomerFragmentHash = null;
        }
        tautomerFragHashColumn.set(idx, tautomerFragmentHash);
        screenDescriptorColumn.set(idx, molIndexEntry.getScreenDescriptor());
        mdColumn.set(idx, molIndexEntry.getMdData());
        extraInformationColumn.set(idx, molIndexEntry.getExtraInformation());
        // Setting index 9 on an empty store gives entryCount 10, even if rows 0 to 8 were never
        // set.
        if (idx >= entryCount) {
            entryCount = idx + 1;
        }
    }

    @Override
    public void invalidate(int index) {
        // Marks the row by writing -1 as its cdId; the other columns and the entry count stay as
        // they were.
        cdIdColumn.set(index, -1);
    }


    @Override
    public Iterator<MolIndexEntry> iterator(final IntVector entryIndexes) {
        // Yields entries in the order given by entryIndexes, calling get for each, so an
        // out-of-range index throws IndexOutOfBoundsException at that step.
        return new Iterator<MolIndexEntry>() {

            int currIndexInEntryIndexes = 0;


            @Override
            public boolean hasNext() {
                return currIndexInEntryIndexes < entryIndexes.size();
            }

            @Override
            public MolIndexEntry next() {
                if (hasNext()) {
                    return get(entryIndexes.get(currIndexInEntryIndexes++));
                } else {
                    throw new IllegalArgumentException("you are at the end of this iterator...you should call hasNext more frequently ;)");
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("not implemented");
            }
        };
    }
}
