package com.beldetia.calculations.io;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import com.beldetia.calculations.io.formats.SmilesSegmenter;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Locale;

/** Segmenters of the structure file formats, and molecule writing. */
public final class Segmenters {

    private Segmenters() {
    }

    /**
     * The segmenter of a format: SMILES and other one-line formats (smiles, cxsmiles, smarts,
     * cxsmarts, inchi, name) by line, SDF by "$$$$", molfile by "M  END".
     *
     * @throws IllegalArgumentException for other formats
     */
    public static Segmenter ofFormat(String format) {
        // Lower-cased with Locale.ROOT so that format matching does not depend on the default
        // locale.
        final String f = format.toLowerCase(Locale.ROOT);
        switch (f) {
            case "smiles":
            case "smi":
            case "cxsmiles":
            case "cxsmi":
                // All four SMILES spellings use the "smiles" format name.
                return new SmilesSegmenter();
            case "smarts":
            case "cxsmarts":
            case "inchi":
            case "name":
                return new Segmenter() {
                    @Override
                    public String getCxnFormatName() {
                        // Returns the lower-cased alias as given, e.g. "CXSMARTS" gives
                        // "cxsmarts".
                        return f;
                    }

                    @Override
                    protected boolean isLastLine(String line) {
                        // Every line is a record of its own.
                        return true;
                    }
                };
            case "sdf":
            case "sd":
                return recordSegmenter("sdf", "$$$$");
            case "mol":
            case "mdl":
                return recordSegmenter("mol", "M  END");
            default:
                throw new IllegalArgumentException("No record segmenter for format " + format);
        }
    }

    private static Segmenter recordSegmenter(final String name, final String end) {
        return new Segmenter() {
            @Override
            public String getCxnFormatName() {
                return name;
            }

            @Override
            protected boolean isLastLine(String line) {
                // The line is trimmed, so trailing spaces or a '\r' still end the record. The two
                // inner spaces of "M  END" must match exactly.
                return line.trim().equals(end);
            }
        };
    }

    /**
     * The conversion of molecules into records of the format.
     *
     * @throws IllegalStateException (by the conversion) if a molecule cannot be written
     */
    public static Function<Molecule, String> molExporter(final String format) {
        return new Function<Molecule, String>() {
            @Override
            public String apply(Molecule mol) {
                try {
                    return MolExporter.exportToFormat(mol, format);
                } catch (IOException e) {
                    // Wrapped because Function.apply cannot throw a checked IOException.
                    throw new IllegalStateException("Cannot write the structure as " + format + ": " + e.getMessage(), e);
                }
            }
        };
    }
}
