package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * An attachment point of a superatom S-group: an atom of the group where a bond may leave it,
 * with its order (1, 2, ...), the crossing bond bound to it (null while free), the type such a
 * bond must have and the leaving group atom that the bond replaces.
 */
public class AttachmentPoint {

    private MolAtom atom;
    /**
     * The order is fixed at creation, and copy() keeps it.
     */
    private final int order;
    private MolBond bond;
    /**
     * Defaults to 1, a single bond.
     */
    private int crossingBondType = 1;
    private LeavingGroupAtom leavingGroupAtom;

    public AttachmentPoint(MolAtom atom, int order) {
        this.atom = atom;
        this.order = order;
    }

    /** The atom of the group that carries the attachment point. */
    public MolAtom getAtom() {
        return atom;
    }

    /**
     * Package-private, so only the S-group classes move a point to another atom.
     */
    void setAtom(MolAtom atom) {
        this.atom = atom;
    }

    public int getOrder() {
        return order;
    }

    /** The crossing bond bound to this attachment point, or null if it is free. */
    public MolBond getBond() {
        return bond;
    }

    public void setBond(MolBond bond) {
        this.bond = bond;
    }

    /** Tells whether no crossing bond is bound to this attachment point. */
    public boolean isFree() {
        // Free depends only on the bond. A leaving group atom may be set either way.
        return bond == null;
    }

    /** The bond type a crossing bond must have here (1 single, 2 double, ...). */
    public int getCrossingBondType() {
        return crossingBondType;
    }

    public void setCrossingBondType(int type) {
        this.crossingBondType = type;
    }

    /** The atom that leaves the group when a bond is formed here, or null. */
    public LeavingGroupAtom getLeavingGroupAtom() {
        return leavingGroupAtom;
    }

    public void setLeavingGroupAtom(LeavingGroupAtom a) {
        this.leavingGroupAtom = a;
    }

    /** A copy for the group of a cloned molecule: atoms and bonds are replaced by the given ones. */
    AttachmentPoint copy(MolAtom newAtom, MolBond newBond, LeavingGroupAtom newLeaving) {
        // Order and bond type carry over. Atom, bond and leaving group come from the caller, since
        // the current ones belong to the source molecule.
        AttachmentPoint ap = new AttachmentPoint(newAtom, order);
        ap.bond = newBond;
        ap.crossingBondType = crossingBondType;
        ap.leavingGroupAtom = newLeaving;
        return ap;
    }

    @Override
    public String toString() {
        // E.g. "AP2 (free)" or "AP1".
        return "AP" + order + (isFree() ? " (free)" : "");
    }
}
