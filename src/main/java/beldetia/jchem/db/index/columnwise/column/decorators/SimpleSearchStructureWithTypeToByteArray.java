/*
 * Stores a structure's data bytes unchanged. On read they are always labelled CXSMILES, whatever
 * type was inserted.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.db.index.columnwise.SearchStructureWithType;

public class SimpleSearchStructureWithTypeToByteArray implements SearchStructureWithTypeToByteArray {

    @Override
    public byte[] transform(SearchStructureWithType original) {
        return original.getData();
    }

    @Override
    public SearchStructureWithType transformBack(byte[] transformed) {
        return new SearchStructureWithType(PersistedFormatType.CXSMILES, transformed);
    }

}
