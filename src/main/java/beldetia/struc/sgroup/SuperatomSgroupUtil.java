package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations on superatom S-groups that involve bonds to other groups and leaving groups.
 */
public class SuperatomSgroupUtil {

    private SuperatomSgroupUtil() {
    }

    /**
     * Connects two superatom groups with a new single bond from atom1 (in the group of sa1) to
     * atom2 (in the group of sa2); a contracted group takes the bond on its superatom instead.
     * The bond is bound to the free attachment points of atom1 and atom2, and their leaving
     * group atoms are removed.
     * @return the new bond
     */
    public static MolBond addBondToSgroupAtoms(Molecule mol, SgroupAtom sa1, SgroupAtom sa2, MolAtom atom1,
            MolAtom atom2) {
        SuperatomSgroup sg1 = sa1.getSgroup();
        SuperatomSgroup sg2 = sa2.getSgroup();
        // A contracted group shows only its superatom, so the bond ends there; atom1 and atom2 are
        // still the atoms that get the attachment points below.
        MolBond b = new MolBond(sg1.isContracted() ? sa1 : atom1, sg2.isContracted() ? sa2 : atom2);
        mol.add(b);
        // Both groups bind the same bond b, each on its own attachment atom, so each group gives
        // up one free attachment point.
        bindAndDropLeaving(sg1, atom1, b);
        bindAndDropLeaving(sg2, atom2, b);
        return b;
    }

    private static void bindAndDropLeaving(SuperatomSgroup sg, MolAtom a, MolBond b) {
        AttachmentPoint ap = sg.bindCrossingBond(a, b);
        LeavingGroupAtom lg = ap.getLeavingGroupAtom();
        // The leaving atom is dropped only while it is still a member of the group.
        if (lg != null && sg.contains(lg)) {
            sg.dropLeavingAtom(lg);
        }
    }

    /**
     * Makes bond b, which joins atom a of the group to an atom outside, a crossing bond of the
     * group: it takes a free attachment point of a, and the leaving group atom of that point,
     * if it is still bonded to a, is removed.
     */
    public static void addCrossingBond(SuperatomSgroup sg, MolAtom a, MolBond b) {
        AttachmentPoint ap = sg.bindCrossingBond(a, b);
        LeavingGroupAtom lg = ap.getLeavingGroupAtom();
        // The leaving atom is kept when it is the outer end of b itself, because b then joins a to
        // it.
        if (lg != null && lg != b.getOtherAtom(a) && sg.contains(lg)) {
            sg.dropLeavingAtom(lg);
        }
    }

    /**
     * Tells whether a bond of the given type does NOT fit atom a: true when a has free
     * attachment points and none of them accepts that bond type.
     */
    public static boolean checkCrossingBondType(MolAtom a, SuperatomSgroup sg, int bondType) {
        List<AttachmentPoint> free = sg.freeAttachmentPointsOf(a);
        // An atom without free attachment points returns false, so no bond type is reported as not
        // fitting.
        if (free.isEmpty()) {
            return false;
        }
        for (AttachmentPoint ap : free) {
            if (ap.getCrossingBondType() == bondType) {
                return false;
            }
        }
        return true;
    }

    /** The attachment point of the group that the bond is bound to, or null. */
    public static AttachmentPoint getAttachmentPointOfCrossingBond(SuperatomSgroup sg, MolBond b) {
        return sg == null ? null : sg.findAttachmentPointOfBond(b);
    }

    /**
     * The leaving group atoms of the group: its atoms that are leaving group atoms and those
     * bonded to its attachment atoms.
     */
    public static List<LeavingGroupAtom> getLeavingAtoms(SuperatomSgroup sg) {
        List<LeavingGroupAtom> r = new ArrayList<LeavingGroupAtom>();
        for (MolAtom a : sg.getAtomArray()) {
            if (a instanceof LeavingGroupAtom) {
                r.add((LeavingGroupAtom) a);
            }
        }
        for (MolAtom a : sg.getAllAttachAtoms()) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom o = a.getBond(i).getOtherAtom(a);
                // The contains check keeps each atom once, even when it is a group member and also
                // bonded to an attachment atom, or bonded to several attachment atoms.
                if (o instanceof LeavingGroupAtom && !r.contains(o)) {
                    r.add((LeavingGroupAtom) o);
                }
            }
        }
        return r;
    }

    /**
     * Atoms outside the group that end it: atoms bonded only to an attachment atom of the
     * group (such as the H or OH caps of a residue).
     */
    public static List<MolAtom> getTerminalAtoms(SuperatomSgroup sg) {
        List<MolAtom> r = new ArrayList<MolAtom>();
        for (MolAtom a : sg.getAllAttachAtoms()) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom o = a.getBond(i).getOtherAtom(a);
                // A bond count of 1 means the atom's only bond is the one to this attachment atom.
                if (!sg.contains(o) && o.getBondCount() == 1 && !r.contains(o)) {
                    r.add(o);
                }
            }
        }
        return r;
    }

    /** Removes the leaving group atoms of the group from the group and the molecule. */
    public static void removeLeavingGroups(SuperatomSgroup sg) {
        // getLeavingAtoms builds a new list, so dropping atoms does not change the list being
        // walked.
        for (LeavingGroupAtom lg : getLeavingAtoms(sg)) {
            sg.dropLeavingAtom(lg);
        }
    }

    /**
     * Replaces a leaving group atom by an ordinary atom of the same element at the same place
     * and with the same bonds; the new atom is not part of the group.
     * @return the new atom
     */
    public static MolAtom replaceLeavingGroupAtom(SuperatomSgroup sg, LeavingGroupAtom lg) {
        Molecule mol = sg.getParentMolecule();
        MolAtom a = new MolAtom(lg.getAtno());
        a.setXYZ(lg.getX(), lg.getY(), lg.getZ());
        // The bonds are copied first because removing lg changes its bond list.
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < lg.getBondCount(); i++) {
            bonds.add(lg.getBond(i));
        }
        sg.removeAtom(lg);
        mol.add(a);
        for (MolBond b : bonds) {
            // The new bond keeps lg's end, so atom1 and atom2 stay in the same order.
            MolBond nb = b.getAtom1() == lg ? b.cloneBond(a, b.getAtom2()) : b.cloneBond(b.getAtom1(), a);
            mol.add(nb);
        }
        mol.removeAtom(lg);
        for (MolBond nb : bonds) {
            // The old bonds serve only to find lg's former neighbours.
            MolAtom o = nb.getOtherAtom(lg);
            if (sg.contains(o)) {
                // A bond from a group member to the outside atom a becomes a crossing bond of the
                // group.
                MolBond crossing = o.getBondTo(a);
                if (crossing != null) {
                    sg.bindCrossingBond(o, crossing);
                }
            }
        }
        return a;
    }
}
