/*
 * Builds the column that holds search structures with their format type. Since ON_DISK is false,
 * createColumn builds the in-memory variant: a paged byte array column wrapped by an
 * element-type-based transformer that also receives the store's flags column and a compact format
 * transformer. The useCompression switch only picks the byte conversion, SMILES compression or the
 * plain conversion.
 */
package beldetia.jchem.db.index.columnwise;

import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.index.columnwise.column.DiskByteArrayColumn;
import beldetia.jchem.db.index.columnwise.column.IndexColumn;
import beldetia.jchem.db.index.columnwise.column.PagedByteArrayColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.CompactFormatTransformer;
import beldetia.jchem.db.index.columnwise.column.decorators.ElementTypeBasedTransformingColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.SimpleSearchStructureWithTypeToByteArray;
import beldetia.jchem.db.index.columnwise.column.decorators.SmilesCompressorTransformer;
import beldetia.jchem.db.index.columnwise.column.decorators.TransformingColumn;

public class SearchStructureColumnFactory {

    private static final boolean ON_DISK = false;

    public static IndexColumn<SearchStructureWithType> createColumn(boolean useCompression,
            IndexColumn<StructureFlagSet> flagsColumn) {
        return ON_DISK
                ? createDiskColumn()
                : createRAMColumn(useCompression, flagsColumn);
    }

    /**
     * Stores serialized structures in a disk-backed byte array column through the plain
     * conversion.
     */
    private static IndexColumn<SearchStructureWithType> createDiskColumn() {
        return new TransformingColumn<SearchStructureWithType, byte[]>(
                new DiskByteArrayColumn(), new SimpleSearchStructureWithTypeToByteArray());
    }

    private static IndexColumn<SearchStructureWithType> createRAMColumn(boolean useCompression,
            IndexColumn<StructureFlagSet> flagsColumn) {

        ElementTypeBasedTransformingColumn searchStructureColumn;
        // The two branches differ only in the transformer; the base column, flags column and
        // compact format transformer are the same.
        if (useCompression) {
            searchStructureColumn = new ElementTypeBasedTransformingColumn(
                    new PagedByteArrayColumn(200),
                    new SmilesCompressorTransformer(), flagsColumn, new CompactFormatTransformer());
        } else {
            searchStructureColumn = new ElementTypeBasedTransformingColumn(
                    new PagedByteArrayColumn(200),
                    new SimpleSearchStructureWithTypeToByteArray(), flagsColumn, new CompactFormatTransformer());
        }
        return searchStructureColumn;
    }
}
