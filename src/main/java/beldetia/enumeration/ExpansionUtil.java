package beldetia.enumeration;

import beldetia.common.util.Pair;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers of R-group expansion: which R-group definitions a query uses, the R-atom pair of a
 * bridge, and putting an R-group member in the place of an R-atom.
 */
public final class ExpansionUtil {

    /** Atomic number of R-atoms. */
    private static final int RATOM = MolAtom.RGROUP;

    private ExpansionUtil() {
    }

    /**
     * The indexes of the R-group definitions that the query uses: those whose id an R-atom of the
     * root structure carries, then those used by the members of used definitions, and the bridge
     * definitions whose two bridged R-groups are both used; in increasing order.
     */
    public static List<Integer> getReferencedRgroupIndexes(RgMolecule rgmol) {
        // A TreeSet drops duplicate indexes and returns them in increasing order.
        Set<Integer> used = new TreeSet<>();
        Deque<Molecule> todo = new ArrayDeque<>();
        todo.add(rgmol.getRoot());
        while (!todo.isEmpty()) {
            Molecule m = todo.poll();
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (a.getAtno() != RATOM) {
                    continue;
                }
                int index = rgmol.findRgroupIndex(a.getRgroup());
                // add() is false for a definition already used, so each definition's members are
                // queued only once. This also ends the loop for definitions that refer to
                // themselves.
                if (index >= 0 && used.add(index)) {
                    for (int j = 0; j < rgmol.getRgroupMemberCount(index); j++) {
                        todo.add(rgmol.getRgroupMember(index, j));
                    }
                }
            }
        }
        // Bridges are tested after the traversal, when all used groups are known. The members of
        // bridge definitions are not traversed.
        for (int i = 0; i < rgmol.getRgroupCount(); i++) {
            RgroupBridgeId bridge = rgmol.findRgroupBridgeId(i);
            if (bridge != null && used.contains(rgmol.findRgroupIndex(bridge.getRgroupId1()))
                    && used.contains(rgmol.findRgroupIndex(bridge.getRgroupId2()))) {
                used.add(i);
            }
        }
        return new ArrayList<>(used);
    }

    /**
     * The R-atoms of the molecule that a bridge joins: the first R-atom of the bridge's first
     * R-group (left) and the first one of its second R-group (right), or null when either is
     * missing.
     */
    public static Pair<MolAtom, MolAtom> findBridgedRatoms(Molecule mol, RgroupBridgeId bridgeId) {
        MolAtom left = null;
        MolAtom right = null;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() != RATOM) {
                continue;
            }
            // Because of the else-if, an atom taken as left is never also right. When both ids are
            // equal, left is the first matching atom and right is the second.
            if (left == null && a.getRgroup() == bridgeId.getRgroupId1()) {
                left = a;
            } else if (right == null && a.getRgroup() == bridgeId.getRgroupId2()) {
                right = a;
            }
        }
        return left == null || right == null ? null : new Pair<>(left, right);
    }

    /**
     * Puts an R-group member in the place of an R-atom: the member's atoms and bonds move into the
     * molecule, the R-atom's k-th ligand is bonded (with the same bond flags) to the member atom of
     * attachment point k (the only attachment atom, or the first member atom, when the member has
     * fewer), the R-atom is removed and the attachment marks of the member are cleared. An
     * attachment point is either an attachment point atom ({@link MolAtom#RGROUP_ATTACHMENT}) of
     * order k, which is removed and whose neighbour takes the bond, or a member atom carrying the
     * order itself.
     *
     * @param alignToRatom whether the member is first moved so that its first attachment atom takes
     *                     the R-atom's place
     */
    public static void insertRgroupMember(Molecule mol, MolAtom ratom, Molecule member, boolean alignToRatom) {
        List<MolAtom> attach = new ArrayList<>();
        List<MolAtom> points = new ArrayList<>();
        for (int i = 0; i < member.getAtomCount(); i++) {
            MolAtom a = member.getAtom(i);
            // Only attachment point atoms with exactly one bond count. Their single ligand is the
            // atom that takes the bond.
            if (a.getAtno() == MolAtom.RGROUP_ATTACHMENT && a.getBondCount() == 1) {
                points.add(a);
            }
        }
        // At least one attachment atom is looked up, even for an R-atom without bonds, so that
        // alignment has an atom to use.
        for (int order = 1; order <= Math.max(1, ratom.getBondCount()); order++) {
            MolAtom found = null;
            for (MolAtom p : points) {
                if (found == null && p.getRgroupAttachmentPointOrder() == order) {
                    found = p.getLigand(0);
                }
            }
            // This runs only when the member has no attachment point atoms. For orders 1 and 2 the
            // atom's order is read as bits, so a value of 3 serves both.
            for (int i = 0; i < member.getAtomCount() && found == null && points.isEmpty(); i++) {
                MolAtom a = member.getAtom(i);
                if ((a.getRgroupAttachmentPointOrder() & order) != 0
                        || (order > 2 && a.getRgroupAttachmentPointOrder() == order)) {
                    found = a;
                }
            }
            if (found == null) {
                // The fallbacks are the first attachment found, then the first point's neighbour,
                // then the first member atom. The result is null only for a member without atoms.
                found = !attach.isEmpty() ? attach.get(0)
                        : !points.isEmpty() ? points.get(0).getLigand(0)
                        : member.getAtomCount() > 0 ? member.getAtom(0) : null;
            }
            attach.add(found);
        }
        // The points are removed before the member is fused, so they never enter the molecule.
        for (MolAtom p : points) {
            member.removeAtom(p);
        }
        // For an empty member, only the R-atom is removed.
        if (attach.get(0) == null) {
            mol.removeAtom(ratom);
            return;
        }
        if (alignToRatom) {
            double dx = ratom.getX() - attach.get(0).getX();
            double dy = ratom.getY() - attach.get(0).getY();
            double dz = ratom.getZ() - attach.get(0).getZ();
            for (int i = 0; i < member.getAtomCount(); i++) {
                MolAtom a = member.getAtom(i);
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
            }
        }
        // Ligands and bond flags are read before the R-atom is removed.
        List<MolAtom> ligands = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        for (int k = 0; k < ratom.getBondCount(); k++) {
            MolBond b = ratom.getBond(k);
            ligands.add(b.getOtherAtom(ratom));
            flags.add(b.getFlags());
        }
        for (int i = 0; i < member.getAtomCount(); i++) {
            // The orders are cleared so that the fused atoms do not look like attachment atoms in
            // later insertions.
            member.getAtom(i).setRgroupAttachmentPointOrder(0);
        }
        mol.removeAtom(ratom);
        mol.fuse(member);
        for (int k = 0; k < ligands.size(); k++) {
            // k counts from 0, so the k-th ligand goes to the atom of attachment order k + 1.
            mol.add(new MolBond(ligands.get(k), attach.get(Math.min(k, attach.size() - 1)), flags.get(k)));
        }
    }
}
