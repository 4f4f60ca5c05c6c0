package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Shows the enhanced stereo group of an atom: "or1", "&amp;2"; "abs" only in molecules that also
 * have OR or AND groups, where it tells the absolute centres apart.
 */
public class AtomStereoGroupLabeller extends AtomLabelProp {

    private static final int ABS = 1;
    private static final int OR = 2;
    private static final int AND = 3;

    private boolean mixed;

    @Override
    public void setMol(MoleculeGraph mol) {
        // Reset before the scan, so a flag from the previous molecule never carries over; a null
        // molecule leaves it false.
        mixed = false;
        if (mol != null) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                int t = mol.getAtom(i).getStereoGroupType();
                if (t == OR || t == AND) {
                    mixed = true;
                    break;
                }
            }
        }
    }

    @Override
    public boolean isVisible(MolAtom atom) {
        int t = atom.getStereoGroupType();
        // ABS atoms are labelled only in mixed molecules; any other group type gets no label.
        return t == OR || t == AND || (t == ABS && mixed);
    }

    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        int t = atom.getStereoGroupType();
        if (t == ABS) {
            sb.append("abs");
        } else {
            // Only OR and AND reach this branch, written as prefix plus group number, e.g. "or1"
            // or "&2".
            sb.append(t == OR ? "or" : "&").append(atom.getStereoGroupNumber());
        }
        sb.append(';');
    }
}
