package com.beldetia.calculations.io;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

/** A structure as a text record of its file format, read into a molecule on demand. */
public interface StructureRecord {

    /** The text of the record. */
    String getSource();

    /**
     * The molecule of the record, read anew on each call.
     *
     * @throws MolFormatException if the text is not a structure of the format
     */
    Molecule getMolecule() throws MolFormatException;
}
