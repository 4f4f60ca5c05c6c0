/*
 * Pairs a persisted format type with the search structure bytes in final fields, so columns can
 * store and convert both together.
 */
package beldetia.jchem.db.index.columnwise;

import beldetia.jchem.base.persister.PersistedFormatType;

public class SearchStructureWithType {

    private final PersistedFormatType type;
    private final byte[] data;

    public SearchStructureWithType(PersistedFormatType type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public PersistedFormatType getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
