package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * One kind of extra text shown beside atom labels (map numbers, indexes, query properties...).
 * The painter asks each labeller whether it labels an atom, and lets the visible ones append their
 * text, each part ending with ';' or ','.
 */
public abstract class AtomLabelProp {

    /** Appends the atom's text; index is the atom's index in the painted graph. */
    public abstract void appendLabel(StringBuilder sb, MolAtom atom, int index);

    /** @return true if this labeller has text for the atom */
    public abstract boolean isVisible(MolAtom atom);

    /** Called with the molecule before its atoms are labelled. */
    public void setMol(MoleculeGraph mol) {
    }
}
