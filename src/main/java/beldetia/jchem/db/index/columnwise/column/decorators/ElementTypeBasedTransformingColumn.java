/*
 * Chooses one of two transformers for each element. On insert the choice depends on whether the
 * structure's type is COMPACT. On read it depends on the compressed-format flag stored at the same
 * index in a separate flag column. The flag column must therefore hold a flag for an index before
 * that index is read, and the flag must match the format the element was written in. Otherwise the
 * bytes are decoded with the wrong transformer.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.index.columnwise.SearchStructureWithType;
import beldetia.jchem.db.index.columnwise.column.IndexColumn;

import com.google.common.base.Preconditions;

public class ElementTypeBasedTransformingColumn extends TransformingColumn<SearchStructureWithType, byte[]>
{

    private ElementTransformer<SearchStructureWithType, byte[]> compactTransformer;
    private ElementTransformer<SearchStructureWithType, byte[]> transformer;
    private IndexColumn<StructureFlagSet> flagColumn;

    public ElementTypeBasedTransformingColumn(IndexColumn<byte[]> backendColumn,
            ElementTransformer<SearchStructureWithType, byte[]> transformer,
            IndexColumn<StructureFlagSet> flagColumn,
            ElementTransformer<SearchStructureWithType, byte[]> compactTransformer) {
        // The parent also gets the non-compact transformer, but both selection hooks are
        // overridden below, so every choice goes through chooseElementTransformer.
        super(backendColumn, transformer);
        this.transformer = transformer;
        Preconditions.checkNotNull(flagColumn, "flag column should already be created");
        this.flagColumn = flagColumn;
        this.compactTransformer = compactTransformer;
    }

    private ElementTransformer<SearchStructureWithType, byte[]> chooseElementTransformer(boolean isCompact) {
        return isCompact ? compactTransformer : transformer;
    }

    @Override
    protected ElementTransformer<SearchStructureWithType, byte[]> getElementTransformerForRetrieve(int index) {
        // Fails if the flag column returns null for this index.
        return chooseElementTransformer(flagColumn.get(index).isCompressedFormat());
    }

    @Override
    protected ElementTransformer<SearchStructureWithType, byte[]> getElementTransformerForInsert(SearchStructureWithType newElement) {
        return chooseElementTransformer(newElement.getType() == PersistedFormatType.COMPACT);
    }
}
