/*
 * Picks up to four atom indices that lie far apart by bond count. The farthest pair is chosen
 * first and every atom on the path between them is marked. Then, while fewer than four are chosen,
 * it adds the unmarked atom whose nearest marked atom is farthest away, and marks its paths to
 * each atom already chosen.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Selects up to four atoms that lie far apart in the molecular graph.
 *
 */
class FourAtoms {

    /**
     * Result: one index for a single-atom molecule, otherwise two to four indices.
     */
    private int[] selected;
    private BitSet deny;
    private ShortestPath sp;
    private int[] path;
    /**
     * An atom whose nearest marked atom is at most this many bonds away is never chosen.
     */
    private final int BOND_THRESHOLD = 1;

    /**
     * Select up to four atoms with the longest paths between them
     *
     * @param m Molecule to be analyzed
     */
    FourAtoms(Molecule m) {
        // A single atom is returned directly, so sp, deny and path stay null.
        if (m.getAtomCount() == 0) {
            throw new IllegalArgumentException("Molecule contains no atoms");
        } else if (m.getAtomCount() == 1) {
            this.selected = new int[1];
            selected[0] = 0;
            return;
        }
        this.sp = new ShortestPathImpl(m);

        int maxD = -1;
        int[] tmp = new int[4];
        int tmpLength = 0;
        path = new int[m.getAtomCount()];

        // Symmetric all-pairs bond distances. The strict comparison keeps the first farthest pair
        // found, which has the lowest i and then the lowest j.
        int[][] distmx = new int[m.getAtomCount()][m.getAtomCount()];
        for (int i = 0; i < distmx.length - 1; i++) {
            for (int j = i + 1; j < distmx.length; j++) {
                distmx[i][j] = sp.distanceOf(i, j);
                distmx[j][i] = distmx[i][j];
                if ((maxD == -1) || (distmx[i][j] > maxD)) {
                    maxD = distmx[i][j];
                    tmp[0] = i;
                    tmp[1] = j;
                    tmpLength = 2;
                }
            }
        }
        deny = new BitSet(m.getAtomCount());
        deny(tmp[0], tmp[1]);

        int maxOfMins = -1;

        do {
            maxOfMins = -1;
            int maxPos = -1;
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (deny.get(i)) {
                    continue;
                }
                int min = -1;
                for (int j = 0; j < m.getAtomCount(); j++) {
                    if (!deny.get(j)) {
                        continue;
                    }
                    if ((min == -1) || (distmx[i][j] < min)) {
                        min = distmx[i][j];
                    }
                }
                assert min > -1;
                // Example: in the chain 0-1-2-3-4 the first pair (0,4) marks every atom, so no
                // candidate is left and the result is {0, 4}.
                if (min <= BOND_THRESHOLD) {
                    continue;
                }
                if ((maxOfMins == -1) || (maxOfMins < min)) {
                    maxOfMins = min;
                    maxPos = i;
                }
            }
            if (maxOfMins != -1) {
                for (int i = 0; i < tmpLength; i++) {
                    deny(tmp[i], maxPos);
                }
                tmp[tmpLength++] = maxPos;
            }
        } while ((maxOfMins != -1) && (tmpLength < 4));
        selected = new int[tmpLength];
        System.arraycopy(tmp, 0, selected, 0, tmpLength);
    }

    /**
     * Marks every atom on the shortest path between the two atoms, both end atoms included.
     */
    private void deny(int a1, int a2) {
        path = sp.pathBetween(a1, a2);
        for (int element : path) {
            deny.set(element, true);
        }
    }

    /**
     * <p>Getter for the field <code>selected</code>.</p>
     *
     * @return The indices of the selected atoms (at most four)
     */
    public int[] getSelected() {
        return selected;
    }
}
