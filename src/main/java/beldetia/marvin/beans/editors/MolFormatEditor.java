package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;

/** Property editor of the {@code format} bean property: the default file format of File/Save. */
public class MolFormatEditor extends ListEditor {

    private static final String[] NAMES = {"Marvin Documents (MRV)", "MDL Molfile", "MDL Molfile V3000", "MDL SDfile", "MDL Rxnfile", "SMILES", "Extended SMILES (CXSMILES)", "SMARTS", "CML", "PDB", "XYZ", "IUPAC InChI"};

    public MolFormatEditor() {
        // Twelve codes pair with the twelve names by position. "mol:V3" is a format with an export
        // option after the colon.
        super("format", new String[] {"mrv", "mol", "mol:V3", "sdf", "rxn", "smiles", "cxsmiles", "smarts", "cml", "pdb", "xyz", "inchi"}, NAMES);
    }
}
