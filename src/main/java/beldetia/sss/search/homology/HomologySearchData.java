package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyRingClassifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Ring data of the structure matched onto a homology group: its smallest set of smallest rings,
 * the ring of each atom (its smallest), ring bond counts and the ring classification.
 */
public class HomologySearchData {

    private final int[][] rings;
    private final int[] ringOfAtom;
    private final int[] ringBonds;
    private final HomologyRingClassifier classifier;

    public HomologySearchData(MoleculeGraph mol) {
        rings = mol.getSSSR();
        int n = mol.getAtomCount();
        ringOfAtom = new int[n];
        Arrays.fill(ringOfAtom, -1);
        for (int r = 0; r < rings.length; r++) {
            for (int a : rings[r]) {
                // The smallest ring wins, and on a tie the earlier ring stays. An atom in a 5- and
                // a 6-ring gets the 5-ring.
                if (ringOfAtom[a] < 0 || rings[ringOfAtom[a]].length > rings[r].length) {
                    ringOfAtom[a] = r;
                }
            }
        }
        ringBonds = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                // The count is per atom: a fusion atom of two rings has 3 ring bonds.
                if (mol.isRingBond(mol.indexOf(a.getBond(j)))) {
                    ringBonds[i]++;
                }
            }
        }
        // The classifier gets the same SSSR array that getRings returns.
        classifier = new HomologyRingClassifier(mol, rings);
    }

    public int[][] getRings() {
        return rings;
    }

    /** Index of the smallest ring of the atom, -1 if it is in no ring. */
    public int getRingIndex(int atom) {
        return ringOfAtom[atom];
    }

    public int getRingBondCount(int atom) {
        return ringBonds[atom];
    }

    public HomologyRingClassifier getHomologyRingClassifier() {
        return classifier;
    }
}
