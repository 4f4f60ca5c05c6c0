package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * Merges two atoms: one atom takes over the bonds of the other, as when an atom is dropped onto
 * another in the sketcher.
 */
public class MergeUtil {

    private MergeUtil() {
    }

    /**
     * Tells whether {@code to} can take over the bonds of {@code from}: an S-group atom (a
     * contracted abbreviation) needs a free attachment point for each bond it gets.
     */
    public static boolean isMergePossible(MolAtom from, MolAtom to) {
        if (!(to instanceof SgroupAtom)) {
            return true;
        }
        // Each bond that will be copied onto the S-group atom takes one free point.
        return ((SgroupAtom) to).getSgroup().getFreeAttachmentPointCount() >= movedBondCount(from, to);
    }

    private static int movedBondCount(MolAtom from, MolAtom to) {
        int n = 0;
        for (int i = 0; i < from.getBondCount(); i++) {
            MolAtom other = from.getBond(i).getOtherAtom(from);
            // This uses the same rule as the skip in mergeAtoms: bonds to to, or to a neighbour to
            // already binds, are dropped, so they need no point.
            if (other != to && !to.isBoundTo(other)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Moves the bonds of {@code from} to {@code to}: each bond is replaced by a copy (same type,
     * stereo and properties) between {@code to} and the old neighbour, in the graph of the old
     * bond. A bond between the two atoms, or one that would double a bond {@code to} already has
     * to that neighbour, is removed. A copy that reaches a contracted abbreviation atom takes
     * one of its free attachment points; a crossing bond leaving an abbreviation frees its point, and
     * an abbreviation neighbour binds the copy to the point the old bond had.
     *
     * @param removeFrom if true, {@code from} is removed from its graph afterwards
     */
    public static void mergeAtoms(MolAtom from, MolAtom to, boolean removeFrom) {
        for (MolBond b : from.getBondArray()) {
            MolAtom other = b.getOtherAtom(from);
            MoleculeGraph g = b.getParent();
            // The old bond is detached before the skip test, so a skipped bond is removed from
            // from as well.
            detach(from, b);
            // A bond outside any graph has nowhere to receive its copy, so it is only dropped.
            if (other == to || to.isBoundTo(other) || g == null) {
                continue;
            }
            // Keeping from's end in place (atom1 or atom2) preserves the bond's direction, which
            // its stereo depends on.
            MolBond nb = b.getAtom1() == from ? b.cloneBond(to, other) : b.cloneBond(other, to);
            g.add(nb);
            if (other instanceof SgroupAtom) {
                SuperatomSgroup osg = ((SgroupAtom) other).getSgroup();
                // The point is looked up by the old bond, so this must run before anything else
                // rebinds it to nb.
                AttachmentPoint ap = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(osg, b);
                if (ap != null) {
                    osg.setCrossingBond(ap.getOrder(), nb);
                }
            }
            if (to instanceof SgroupAtom) {
                SuperatomSgroup sg = ((SgroupAtom) to).getSgroup();
                MolAtom inner = sg.findAttachAtom();
                // When no inner atom is found, the copy stays in the graph without an attachment
                // point.
                if (inner != null) {
                    SuperatomSgroupUtil.addCrossingBond(sg, inner, nb);
                }
            }
        }
        // The atom is removed only after all its bonds have moved.
        if (removeFrom && from.getParent() != null) {
            from.getParent().removeAtom(from);
        }
    }

    private static void detach(MolAtom from, MolBond b) {
        if (from instanceof SgroupAtom) {
            ((SgroupAtom) from).getSgroup().removeBond(b);
        }
        if (b.getParent() != null) {
            b.getParent().removeBond(b);
        }
    }
}
