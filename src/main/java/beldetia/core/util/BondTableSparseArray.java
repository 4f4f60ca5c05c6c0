package beldetia.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Bond table for large molecules: it stores only the bonded atom pairs, one hash map of
 * neighbour index to bond index per atom, so memory grows with the bond count rather than with
 * the square of the atom count.
 */
final class BondTableSparseArray extends BondTable {

    private static final long serialVersionUID = 1L;

    /**
     * Row i maps neighbour index to bond index; a null row means the atom has no bonds yet, so
     * unbonded atoms cost no map.
     */
    private Map<Integer, Integer>[] rows;

    public static BondTable create(final int atomCount) {
        return new BondTableSparseArray(atomCount);
    }

    @SuppressWarnings("unchecked")
    private BondTableSparseArray(final int atomCount) {
        super(atomCount);
        rows = new Map[atomCount];
    }

    @Override
    public int getBondIndex(final int i1, final int i2) {
        // Checked explicitly because a missing row or key would otherwise quietly give
        // DEFAULT_VALUE for any out-of-range i2.
        if (i1 < 0 || i1 >= rows.length || i2 < 0 || i2 >= rows.length) {
            throw new ArrayIndexOutOfBoundsException(i1 < 0 || i1 >= rows.length ? i1 : i2);
        }
        final Map<Integer, Integer> row = rows[i1];
        if (row == null) {
            return DEFAULT_VALUE;
        }
        final Integer b = row.get(i2);
        return b == null ? DEFAULT_VALUE : b;
    }

    @Override
    public void setBondIndex(final int i1, final int i2, final int bondIndex) {
        set(i1, i2, bondIndex);
        set(i2, i1, bondIndex);
    }

    private void set(final int i1, final int i2, final int bondIndex) {
        // DEFAULT_VALUE is never stored, so a cleared bond and one never set read the same; an
        // emptied row stays allocated.
        if (bondIndex == DEFAULT_VALUE) {
            if (rows[i1] != null) {
                rows[i1].remove(i2);
            }
            return;
        }
        if (rows[i1] == null) {
            rows[i1] = new HashMap<>(8);
        }
        rows[i1].put(i2, bondIndex);
    }

    @Override
    public BondTableSparseArray clone() {
        final BondTableSparseArray result = (BondTableSparseArray) super.clone();
        // super.clone shares the rows array; copying the array and each map keeps later changes of
        // the copy apart from the original.
        result.rows = rows.clone();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                result.rows[i] = new HashMap<>(rows[i]);
            }
        }
        return result;
    }
}
