package beldetia.sss.search.molstack;

/**
 * Maps atom indexes of one layer of a {@link MolStack} to another layer; -1 for atoms that have
 * no counterpart.
 */
public abstract class MolStackMapper {

    public abstract int getIndex(int index);

    /** The number of atoms of the layer mapped to, -1 if not known. */
    public int getTargetSize() {
        return -1;
    }

    /** Maps every index of the array. */
    public int[] getIndexes(int[] indexes) {
        int[] r = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            // Negative indexes map to -1 without calling getIndex: {3, -1} becomes {getIndex(3),
            // -1}.
            r[i] = indexes[i] < 0 ? -1 : getIndex(indexes[i]);
        }
        return r;
    }
}
