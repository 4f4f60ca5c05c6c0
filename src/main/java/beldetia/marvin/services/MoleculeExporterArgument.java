package beldetia.marvin.services;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * A service argument whose value is the molecule written in a molecule file format
 * (e.g. "smiles", "mol", "mrv"), as text.
 */
public class MoleculeExporterArgument extends DynamicArgument<Molecule, String> {

    private String format;

    /**
     * Creates an argument that writes the molecule in SMILES.
     */
    public MoleculeExporterArgument() {
        this("smiles");
    }

    /**
     * @param format molecule format name, with export options if any (e.g. "mol:V3")
     */
    public MoleculeExporterArgument(String format) {
        this.format = format;
        // The type is fixed to String here; the XML reader may still call setType afterwards.
        setType(String.class);
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Writes the molecule in the format of this argument.
     * @throws IllegalArgumentException if the molecule cannot be written in the format
     */
    @Override
    public String evaluate(Molecule molecule) {
        try {
            return MolExporter.exportToFormat(molecule, format);
        } catch (IOException e) {
            // The IOException is turned unchecked to keep the signature of
            // DynamicArgument.evaluate.
            throw new IllegalArgumentException("Cannot export molecule as " + format, e);
        }
    }

    @Override
    public boolean isValid() {
        // A null or blank format is invalid; the no-argument constructor gives "smiles".
        return super.isValid() && format != null && format.trim().length() > 0;
    }

    @Override
    public String getPlaceholderText() {
        // A null format shows as "<Structure as null>".
        return "<Structure as " + format + ">";
    }

    @Override
    public String toString() {
        return "Structure in format " + format + " as " + String.class.getName();
    }
}
