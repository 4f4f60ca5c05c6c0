package com.beldetia.overlap.io;

import beldetia.struc.Molecule;

import com.google.common.base.Optional;

/**
 * Notified about each input record while molecules are read and processed.
 */
public interface MoleculeCallback {

    /**
     * A molecule was read and processed.
     *
     * @param readno the position of the record in the input (successes and failures counted)
     * @param molString the record's source text, if kept
     * @param opertunityIndex the index of the molecule among the successfully processed ones
     */
    void notifyMolecule(int readno, Optional<String> molString, Molecule m, int opertunityIndex);

    /** A molecule was read but its processing failed. */
    void notifyProcessingError(int readno, Optional<String> molString, Molecule m, Throwable t);

    /** A record could not be read as a molecule. */
    void notifyParseError(int readno, Optional<String> molString, Throwable t);
}
