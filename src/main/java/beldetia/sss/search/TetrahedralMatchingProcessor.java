package beldetia.sss.search;

import beldetia.sss.search.molstack.MolStack;

/**
 * Compares query and target parities for {@link TetrahedralMatcher} with a parity match table.
 * Atoms outside the checked (non-tautomer) regions are not compared.
 */
public class TetrahedralMatchingProcessor {

    private final int stereoModel;
    private final ParityMatchTable table;
    private final boolean[] qChecked;
    private final boolean[] tChecked;

    public TetrahedralMatchingProcessor(int stereoModel, ParityMatchTable table, MolStack queryMolStack,
            MolStack targetMolStack, boolean[] qChecked, boolean[] tChecked) {
        this.stereoModel = stereoModel;
        this.table = table;
        this.qChecked = qChecked;
        this.tChecked = tChecked;
    }

    /** Marks the query atoms that are stereo centres (with or without a given configuration). */
    public boolean[] calcQueryStereoCenterInfo(Parity[] parities) {
        return stereoCenters(parities);
    }

    public boolean[] calcTargetStereoCenterInfo(Parity[] parities) {
        return stereoCenters(parities);
    }

    private static boolean[] stereoCenters(Parity[] parities) {
        boolean[] r = new boolean[parities.length];
        for (int i = 0; i < parities.length; i++) {
            // Both null and NONE mean the atom is not a stereo centre.
            r[i] = parities[i] != null && parities[i] != Parity.NONE;
        }
        return r;
    }

    /** Returns true if some parity of the query group may match some parity of the target group. */
    public boolean canMatchApprox(int qIndex, int tIndex, Parity[] qGroup, Parity[] tGroup) {
        // Pairs outside the checked regions always pass, so tautomer atoms never reject a match
        // here.
        if (!isChecked(qIndex, tIndex)) {
            return true;
        }
        // An empty group on either side gives false.
        for (Parity q : qGroup) {
            for (Parity t : tGroup) {
                if (table.isMatching(q, t)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns true if the query parity matches the target parity (both in matching ligand order). */
    public boolean getMatching(int qIndex, int tIndex, Parity qParity, Parity tParity) {
        if (!isChecked(qIndex, tIndex)) {
            return true;
        }
        return table.isMatching(qParity, tParity);
    }

    private boolean isChecked(int q, int t) {
        // A null array, or an index past its end, counts as checked. Both the query atom and the
        // target atom must be checked for the table to be consulted.
        return (qChecked == null || q >= qChecked.length || qChecked[q]) && (tChecked == null || t >= tChecked.length || tChecked[t]);
    }

    public int getStereoModel() {
        return stereoModel;
    }
}
