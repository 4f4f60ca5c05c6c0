package com.beldetia.calculations.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.google.common.base.Function;

/** Structure records of text. */
public final class StructureRecords {

    private StructureRecords() {
    }

    /**
     * @param source the text of a structure
     * @param format its format name (as the importer takes it), null to recognize the format
     */
    public static StructureRecord ofSource(final String source, final String format) {
        return new StructureRecord() {
            @Override
            public String getSource() {
                return source;
            }

            @Override
            public Molecule getMolecule() throws MolFormatException {
                // The text is read anew on every call. Without a format, the importer recognizes
                // the format from the text.
                Molecule m = format == null ? MolImporter.importMol(source) : MolImporter.importMol(source, format);
                // A record with no structure throws an exception, so callers never get null.
                if (m == null) {
                    throw new MolFormatException("No structure in the record.");
                }
                return m;
            }

            @Override
            public String toString() {
                // Returns the text itself, so a record prints as its source.
                return source;
            }
        };
    }

    /** The conversion of texts of a format into structure records. */
    public static Function<String, StructureRecord> ofSourceFunction(final String format) {
        return new Function<String, StructureRecord>() {
            @Override
            public StructureRecord apply(String source) {
                // The same format, or null, applies to every text.
                return ofSource(source, format);
            }
        };
    }
}
