package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates the R-group combinations of an R-group molecule: each R-atom of the root whose
 * R-group is defined is replaced by one of the group's members, in every combination (nested
 * R-atoms of the members are replaced the same way). The member is bonded through its
 * attachment points: the R-atom's bond of attachment order k goes to the member atom marked
 * as attachment point k.
 */
class RgroupEnumerator extends MolEnumerator {

    /** Property of the enumerated structures telling which members were chosen. */
    static final String CODE_PROPERTY = "Markush code";

    private final RgMolecule rgMol;
    /**
     * A work list whose head is expanded first, depth first. Finished structures therefore come
     * out in member order, with the first R-atom's member varying slowest.
     */
    private final List<Molecule> pending = new ArrayList<>();
    private boolean codeNeeded;
    private final boolean selectedOnly;

    RgroupEnumerator(RgMolecule rgMol) {
        this(rgMol, false);
    }

    /** @param selectedOnly whether only selected R-atoms are replaced */
    RgroupEnumerator(RgMolecule rgMol, boolean selectedOnly) {
        this.rgMol = rgMol;
        this.selectedOnly = selectedOnly;
        // Expansion works on a copy, so the root of the R-group molecule is never changed.
        pending.add(rgMol.getRoot().clone());
    }

    /**
     * Makes the enumerated structures carry their Markush code: the structure ID (if any)
     * followed by the chosen member of each replaced R-atom, e.g. "ID1 R1:2 R2:1" (1-based).
     */
    void setCode(String structureID) {
        codeNeeded = true;
        // Only the structures now pending get the ID; structures expanded later inherit it from
        // them. Call this before enumerating.
        for (Molecule m : pending) {
            m.setProperty(CODE_PROPERTY, structureID == null ? "" : structureID);
        }
    }

    /** Returns true if the molecule has a root R-atom with a defined R-group. */
    static boolean hasDefinedRAtom(RgMolecule mol) {
        // Ignores selection, so a selected-only enumerator may still find nothing to replace.
        return findDefinedRAtom(mol, mol.getRoot(), false) >= 0;
    }

    private static int findDefinedRAtom(RgMolecule rg, Molecule m, boolean selectedOnly) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // An R-atom counts only if its group exists and has members; other R-atoms are left in
            // place.
            if (a.getAtno() == MolAtom.RGROUP && (!selectedOnly || a.isSelected())) {
                int gi = rg.findRgroupIndex(a.getRgroup());
                if (gi >= 0 && rg.getRgroupMemberCount(gi) > 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean hasMoreElements() {
        // Expands the head so an answer is known. Repeated calls do no further work until
        // nextElement takes the head.
        expandUntilComplete();
        return !pending.isEmpty();
    }

    @Override
    public Molecule nextElement() {
        expandUntilComplete();
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        return pending.remove(0);
    }

    /**
     * The structures the first defined R-atom of the molecule gives, one for each member of its
     * R-group, or null if the molecule has no defined R-atom left.
     */
    List<Molecule> expandFirst(Molecule m) {
        // The first defined R-atom in current atom order. Removing earlier R-atoms shifts indexes,
        // so none are kept between calls.
        int ri = findDefinedRAtom(rgMol, m, selectedOnly);
        if (ri < 0) {
            return null;
        }
        int gi = rgMol.findRgroupIndex(m.getAtom(ri).getRgroup());
        List<Molecule> expanded = new ArrayList<>();
        for (int j = 0; j < rgMol.getRgroupMemberCount(gi); j++) {
            Molecule e = substitute(m, ri, rgMol.getRgroupMember(gi, j));
            if (codeNeeded) {
                // Appends to the parent's code: "ID1" gives "ID1 R1:2". An empty or missing code
                // gives "R1:2" alone.
                String code = m.getProperty(CODE_PROPERTY);
                String choice = "R" + rgMol.getRgroupId(gi) + ":" + (j + 1);
                e.setProperty(CODE_PROPERTY, code == null || code.isEmpty() ? choice : code + " " + choice);
            }
            expanded.add(e);
        }
        return expanded;
    }

    /** The root of the R-group molecule, where the expansion starts. */
    Molecule getStart() {
        return rgMol.getRoot();
    }

    /** Expands the first pending molecule until it has no defined R-atom left. */
    private void expandUntilComplete() {
        while (!pending.isEmpty()) {
            List<Molecule> expanded = expandFirst(pending.get(0));
            if (expanded == null) {
                return;
            }
            pending.remove(0);
            // Members go to the front in member order, which keeps the expansion depth first.
            pending.addAll(0, expanded);
        }
    }

    private static Molecule substitute(Molecule m, int rIndex, Molecule member) {
        // Each member starts from an unchanged copy of m.
        Molecule result = m.clone();
        MolAtom r = result.getAtom(rIndex);
        Molecule part = member.clone();
        MolAtom[] attach = attachmentAtoms(part);
        List<MolAtom> ligands = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        // The R-atom's neighbours and bond types are saved before the atom is removed, which also
        // removes its bonds.
        for (int k = 0; k < r.getBondCount(); k++) {
            ligands.add(r.getLigand(k));
            types.add(r.getBond(k).getType());
        }
        for (int i = 0; i < part.getAtomCount(); i++) {
            // Runs after attachmentAtoms, which still needed the flags and orders. Clearing them
            // stops the inserted atoms from acting as attachments or claiming an original index in
            // the result.
            part.getAtom(i).removeProperty(EnumeratedMol.ORIG_INDEX);
            part.getAtom(i).setAttach(0);
            part.getAtom(i).setRgroupAttachmentPointOrder(0);
        }
        result.fuse(part, false);
        for (int k = 0; k < ligands.size(); k++) {
            // Bond k goes to attachment atom k; extra bonds go to the last one. With 3 bonds and 2
            // attachment atoms, bonds 2 and 3 go to the second. A member without atoms gives a
            // null target, and its bonds are dropped.
            MolAtom target = attach[Math.min(k, attach.length - 1)];
            if (target != null) {
                result.add(new MolBond(ligands.get(k), target, types.get(k)));
            }
        }
        // Removed only after the new bonds exist.
        result.removeAtom(r);
        return result;
    }

    /**
     * The attachment atoms of a member in attachment order: the atoms bonded to its attachment
     * point atoms (which are removed from the member), or else the atoms flagged as first and
     * second attachment, or else its first atom.
     */
    private static MolAtom[] attachmentAtoms(Molecule part) {
        java.util.TreeMap<Integer, MolAtom> byOrder = new java.util.TreeMap<>();
        List<MolAtom> points = new ArrayList<>();
        for (int i = 0; i < part.getAtomCount(); i++) {
            MolAtom a = part.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP_ATTACHMENT && a.getBondCount() == 1) {
                // Sorts by attachment order, then by position. Orders below 1 count as 1, so the
                // second point with order 2 gets key 2001.
                byOrder.put(Math.max(1, a.getRgroupAttachmentPointOrder()) * 1000 + points.size(), a.getLigand(0));
                points.add(a);
            }
        }
        if (!points.isEmpty()) {
            for (MolAtom p : points) {
                // The attachment point atoms are removed so they do not enter the result; their
                // neighbours take the bonds instead.
                part.removeAtom(p);
            }
            return byOrder.values().toArray(new MolAtom[0]);
        }
        MolAtom first = null;
        MolAtom second = null;
        for (int i = 0; i < part.getAtomCount(); i++) {
            int att = part.getAtom(i).getAttach();
            // The first atom with bit 1 and the first with bit 2. An atom with both bits can serve
            // as both attachments.
            if ((att & 1) != 0 && first == null) {
                first = part.getAtom(i);
            }
            if ((att & 2) != 0 && second == null) {
                second = part.getAtom(i);
            }
        }
        // Without flags, the first atom takes every bond. An empty member leaves first null.
        if (first == null && part.getAtomCount() > 0) {
            first = part.getAtom(0);
        }
        return second == null ? new MolAtom[] {first} : new MolAtom[] {first, second};
    }

    @Override
    public RgroupEnumerator clone() {
        // Pending holds the root copy from the constructor; it is replaced by copies of the
        // current pending structures so both enumerators advance independently.
        RgroupEnumerator e = new RgroupEnumerator(rgMol, selectedOnly);
        e.codeNeeded = codeNeeded;
        e.pending.clear();
        for (Molecule m : pending) {
            e.pending.add(m.clone());
        }
        e.setOrigNeeded(isOrigNeeded());
        return e;
    }
}
