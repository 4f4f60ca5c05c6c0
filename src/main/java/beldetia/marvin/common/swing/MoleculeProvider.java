package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;

/**
 * Gives a structure to an editor and takes it back: a sketcher opened to edit a part of another
 * structure (a substituent, a template) reads its molecule from and returns its result to a provider.
 */
public interface MoleculeProvider {

    /** The structure to edit. */
    Molecule getMolecule();

    /** Takes the edited structure. */
    void setMolecule(Molecule mol);

    /** Called when the editing ends, after the last {@link #setMolecule(Molecule)}. */
    void editingFinished();
}
