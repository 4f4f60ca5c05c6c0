package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * Computes the screening fingerprint of a molecule, used to skip substructure searches whose
 * query bits are missing from the target.
 */
public interface FingerprintGenerator {

    /**
     * Query and target need the same generator for their bits to compare.
     */
    int[] getFingerprint(Molecule mol);
}
