/*
 * Abstract square table of bond indexes keyed by atom pair, with a factory that picks the storage
 * by atom count. Subclasses supply getBondIndex and setBondIndex, and the row and matrix views
 * here are built from getBondIndex, one cell per call.
 */
package beldetia.core.util;

import java.io.Serializable;

public abstract class BondTable
    implements Serializable, Cloneable {

    private static final long serialVersionUID = -8372436801118701137L;
    public static final int DEFAULT_VALUE = -1;
    private static final int LARGE_MATRIX_ATOM_NUMBER = 50;
    private final int atomCount;

    /**
     * Up to 50 atoms get the dense array table; 51 or more get the sparse-array one.
     */
    public static BondTable createBondTable(final int atomCount) {
        if (atomCount > LARGE_MATRIX_ATOM_NUMBER) {
            return BondTableSparseArray.create(atomCount);
        } else {
            return BondTableJavaArray.create(atomCount);
        }
    }

    public static BondTable cloneBondTable(final BondTable jsa) {
        return jsa.clone();
    }

    protected BondTable(final int atomCount) {
        this.atomCount = atomCount;
    }

    /**
     * Returns null for zero atoms; otherwise it builds n rows through getBondIndexesToAtom,
     * costing n² getBondIndex calls.
     */
    public int[][] getMatrixArray() {
        if (getAtomCount() == 0) {
            return (int[][])null;
        }
        final int[][] result = new int[getAtomCount()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = getBondIndexesToAtom(i);
        }
        return result;
    }

    public int[] getBondIndexesToAtom(final int i) {
        if (getAtomCount() == 0) {
            return null;
        }
        final int[] result = new int[getAtomCount()];
        for (int j = 0; j < result.length; j++) {
            result[j] = getBondIndex(i, j);
        }
        return result;
    }

    public int getAtomCount() {
        return atomCount;
    }

    public abstract int getBondIndex(int atomIndex1, int atomIndex2);

    public abstract void setBondIndex(
        int atomIndex1, int atomIndex2, int bondIndex);

    /**
     * Shallow copy via Object.clone, so subclasses that hold arrays must copy them themselves; the
     * catch cannot run because the class implements Cloneable.
     */
    @Override
    public BondTable clone() {
        try {
            return (BondTable)super.clone();
        } catch (final CloneNotSupportedException ignored) {
            return null;
        }
    }
}
