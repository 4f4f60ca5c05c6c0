/*
 * Dense n-by-n int matrix of bond indexes in which every cell starts at BondTable.DEFAULT_VALUE.
 * setBondIndex writes both (i,j) and (j,i), getMatrixArray hands out a copy held behind a soft
 * reference, and clone copies every row.
 */
package beldetia.core.util;

import java.lang.ref.SoftReference;

final class BondTableJavaArray extends BondTable {

    private int[][] value;
    private transient SoftReference<int[][]> arrayReference = null;

    public static BondTable create(final int atomCount) {
        return new BondTableJavaArray(atomCount);
    }

    private BondTableJavaArray(final int atomCount) {
        super(atomCount);
        this.value = new int[atomCount][];
        for (int i = 0; i < this.value.length; i++) {
            this.value[i] = new int[atomCount];
            // Row 0 is allocated when i is 0, before this write, so by the end of the loop it is
            // all -1; the next loop copies it into rows 1 to n-1.
            this.value[0][i] = BondTable.DEFAULT_VALUE;
        }
        for (int i = 1; i < atomCount; i++) {
            System.arraycopy(value[0], 0, this.value[i], 0, atomCount);
        }
    }

    @Override
    public int[][] getMatrixArray() {
        int[][] result = (int[][])null;
        if (arrayReference != null) {
            result = arrayReference.get();
        }
        // A copy is built when there is no cache or the garbage collector has cleared it; for zero
        // atoms the result is an empty array, not null as in BondTable.
        if (result == null) {
            result = new int[getAtomCount()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new int[getAtomCount()];
            }
            for (int i = 0; i < result.length; i++) {
                System.arraycopy(this.value[i], 0, result[i], 0,
                                 getAtomCount());
            }
            arrayReference = new SoftReference<int[][]>(result);
        }
        return result;
    }

    @Override
    public int[] getBondIndexesToAtom(final int i) {
        final int[] result = new int[getAtomCount()];
        System.arraycopy(this.value[i], 0, result, 0, getAtomCount());
        return result;
    }

    @Override
    public int getBondIndex(final int i1, final int i2) {
        return this.value[i1][i2];
    }

    @Override
    public void setBondIndex(final int i1, final int i2, final int bondIndex) {
        this.value[i1][i2] = bondIndex;
        this.value[i2][i1] = bondIndex;
    }

    @Override
    public BondTableJavaArray clone() {
        final BondTableJavaArray result =
            (BondTableJavaArray)super.clone();
        // super.clone shares the value rows, so each row is copied into a new array and later
        // setBondIndex calls on one table do not change the other.
        result.value = new int[this.getAtomCount()][];
        for (int i = 0; i < this.value.length; i++) {
            result.value[i] = new int[this.getAtomCount()];
        }
        for (int i = 0; i < this.getAtomCount(); i++) {
            System.arraycopy(this.value[i], 0, result.value[i], 0,
                             this.getAtomCount());
        }
        return result;
    }
}
