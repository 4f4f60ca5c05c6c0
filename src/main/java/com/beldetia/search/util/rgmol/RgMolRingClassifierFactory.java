package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Creates ring classifiers of (R-group) molecules.
 */
public final class RgMolRingClassifierFactory {

    private RgMolRingClassifierFactory() {
    }

    /**
     * Classification runs once here. Calling classify again would add to the same counts.
     */
    public static RgMolRingClassifier createClassifierAndClassify(Molecule mol) {
        RgMolRingClassifier c = new RgMolRingClassifier(mol);
        c.classify(mol);
        return c;
    }

    public static RgMolRingClassifier createClassifierAndClassify(RgMolecule mol) {
        // The cast selects the Molecule overload, so this does not call itself.
        return createClassifierAndClassify((Molecule) mol);
    }
}
