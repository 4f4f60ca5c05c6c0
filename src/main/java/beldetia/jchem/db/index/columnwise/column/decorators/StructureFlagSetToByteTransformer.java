/*
 * Packs flag sets into one byte and treats null as the empty set.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.base.storage.StructureFlagSet;

public class StructureFlagSetToByteTransformer implements ElementTransformer<StructureFlagSet, Byte>{

    @Override
    public Byte transform(StructureFlagSet original) {
        int result = original != null ? original.toInt() : StructureFlagSet.empty().toInt();
        // The cast keeps only the low 8 bits of the int form.
        return (byte) result;
    }

    @Override
    public StructureFlagSet transformBack(Byte transformed) {
        return transformed != null ? StructureFlagSet.fromInt(transformed) : StructureFlagSet.empty();
    }

}
