package beldetia.marvin.io.formats.tripos;

import beldetia.struc.Molecule;

/**
 * The partial charge calculation the Mol2 exporter loads by name (an implementation in the
 * licensed charge plugin group) to write atomic partial charges.
 */
public interface ChargePluginIFace {

    /** Sets the molecule whose charges are calculated. */
    void setMolecule(Molecule mol) throws Exception;

    /** Runs the calculation; returns false if it failed. */
    boolean run() throws Exception;

    /** The total (sigma + pi) partial charge of the atom, NaN if not available. */
    double getTotalCharge(int atom);
}
