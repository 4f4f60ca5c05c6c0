package beldetia.hitdisplay.similarity;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

/**
 * A molecule of a similarity display and its standardized copy, with the atom maps between
 * them (identity when there is no standardizer).
 */
public class SimilarityStandardizer {

    private final Molecule origMol;
    private final Molecule standardMol;
    private final int[] mapOldNew;
    private final int[] mapNewOld;

    public SimilarityStandardizer(Molecule mol, Standardizer standardizer) {
        origMol = mol;
        // Standardization works on the clone, so mol itself is not handed to the standardizer.
        standardMol = mol.clone();
        if (standardizer != null) {
            standardizer.standardize(standardMol);
            // The maps are read after standardize() so that they describe this run.
            mapOldNew = standardizer.getOldToNew();
            mapNewOld = standardizer.getNewToOld();
        } else {
            // Without a standardizer both maps are the identity over the atom count, for example
            // {0, 1, 2} for three atoms.
            mapOldNew = identity(mol.getAtomCount());
            mapNewOld = identity(mol.getAtomCount());
        }
    }

    private static int[] identity(int n) {
        int[] m = new int[n];
        for (int i = 0; i < n; i++) {
            m[i] = i;
        }
        return m;
    }

    public Molecule getOrigMol() {
        return origMol;
    }

    public Molecule getStandardMol() {
        return standardMol;
    }

    /** For each original atom its index in the standardized copy (-1 if removed). */
    public int[] getMapOldNew() {
        return mapOldNew;
    }

    /** For each atom of the standardized copy the original atom (-1 if added). */
    public int[] getMapNewOld() {
        return mapNewOld;
    }
}
