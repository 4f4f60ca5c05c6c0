package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Service that numbers the atoms of a molecule by its IUPAC name (loaded as a service).
 */
public interface IUPACNumberingIFace {

    /** Returns the IUPAC locant of each atom (null for atoms without one), or null. */
    String[] numberMolecule(Molecule mol);
}
