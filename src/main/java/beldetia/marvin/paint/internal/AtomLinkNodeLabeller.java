package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

/**
 * Shows the repetition range of a link node atom, e.g. "1-3".
 */
public class AtomLinkNodeLabeller extends AtomLabelProp {

    @Override
    public boolean isVisible(MolAtom atom) {
        // Any maximum other than 1 counts as a link node; min 1 and max 3 show as "1-3".
        return atom.getMaxRepetitions() != 1;
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        sb.append(atom.getMinRepetitions()).append('-').append(atom.getMaxRepetitions()).append(';');
    }
}
