package beldetia.marvin.modelling.util;

import beldetia.struc.Molecule;

/**
 * An object that carries a molecule together with extra data (e.g. as a molecule property value)
 * and can give the molecule with that data attached.
 */
public interface MoleculeEncapsulator {

    /** A copy of the carried molecule with its extra properties. */
    Molecule getMoleculeWithExtraProperties();
}
