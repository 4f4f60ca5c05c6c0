/*
 * Stores CXSMILES data in SMILES-compressed form. An empty array marks a structure with no data.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.db.index.columnwise.SearchStructureWithType;
import beldetia.util.SmilesCompressor;

import com.google.common.base.Preconditions;

public class SmilesCompressorTransformer implements SearchStructureWithTypeToByteArray {

    private SmilesCompressor smilesCompressor = new SmilesCompressor();

    @Override
    public byte[] transform(SearchStructureWithType searchStructureWithType) {
        Preconditions.checkNotNull(searchStructureWithType);
        byte[] data = searchStructureWithType.getData();
        if (data == null) {
            // An empty array stands for null, so null data round-trips: transformBack sees length
            // 0 and returns null data.
            return new byte[0];
        }
        return smilesCompressor.compress(data);
    }

    @Override
    public SearchStructureWithType transformBack(byte[] transformed) {
        Preconditions.checkNotNull(transformed);
        // A null argument is rejected, so the backend must return an array, possibly empty, for
        // every index read.
        byte[] result = transformed.length == 0 ? null : smilesCompressor.decompress(transformed);
        return new SearchStructureWithType(PersistedFormatType.CXSMILES, result);
    }

}
