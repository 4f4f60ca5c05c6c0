package com.beldetia.overlap.io;

import beldetia.struc.Molecule;

/**
 * A standardization step applied to molecules before their descriptors are generated.
 */
public interface StandardizerWrapper {

    /** Standardizes the molecule in place. */
    void standardize(Molecule m);

    /** The chain of this step followed by the given one. */
    StandardizerWrapper and(StandardizerWrapper next);
}
