package beldetia.struc;

import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Static helpers on molecules used by the importers and the editors.
 */
public final class MoleculeUtil {

    private MoleculeUtil() {
    }

    /**
     * Sets the absolute stereo (chiral) flag of an imported molecule when it has a stereo center
     * whose parity is given, and clears it when it has none.
     * @param mol the molecule
     */
    public static void checkAbsolute(Molecule mol) {
        boolean stereo = false;
        // The loop stops at the first atom whose parity is odd or even.
        for (int i = 0; i < mol.getAtomCount() && !stereo; ++i) {
            int p = mol.getParity(i);
            stereo = p == MoleculeGraph.PARITY_ODD || p == MoleculeGraph.PARITY_EVEN;
        }
        // With no such center the flag is cleared. With one, the flag is only ever set, never
        // cleared.
        if (!stereo) {
            mol.setAbsStereo(false);
        } else if (!mol.isAbsStereo()) {
            mol.setAbsStereo(true);
        }
    }

    /**
     * Fuses the sequence structure into the molecule.
     * @param mol the target
     * @param seq the built sequence (its atoms move to mol)
     */
    public static void fuse(Molecule mol, Molecule seq) {
        // Fusing must come first so that updateDim sees the sequence atoms already in mol.
        mol.fuse(seq);
        mol.updateDim(seq);
    }

    /**
     * Fuses the sequence structure into the molecule and closes its open ends with terminal
     * groups: each free attachment point of a residue that names a leaving group atom (e.g. the
     * OH of a C-terminus) gets a plain atom of that element, bonded with the attachment's bond
     * type and added to the residue's group; the remaining free valences get implicit hydrogens.
     * @param mol the target
     * @param seq the built sequence (its atoms move to mol)
     */
    public static void createTerminalGroups(Molecule mol, Molecule seq) {
        fuse(mol, seq);
        for (Sgroup sg : mol.getSgroupArray()) {
            if (!(sg instanceof SuperatomSgroup)) {
                continue;
            }
            SuperatomSgroup sup = (SuperatomSgroup) sg;
            for (AttachmentPoint ap : sup.getAttachmentPoints()) {
                LeavingGroupAtom lg = ap.getLeavingGroupAtom();
                MolAtom a = ap.getAtom();
                // Skipped when the attachment is in use, names no leaving group, has no atom, when
                // the leaving group atom is already in mol, or when the attachment atom has not
                // been fused into mol.
                if (!ap.isFree() || lg == null || a == null || mol.contains(lg) || !mol.contains(a)) {
                    continue;
                }
                MolAtom t = new MolAtom(lg.getAtno());
                // The terminal atom is placed 1.54 units along x from its attachment atom.
                t.setXYZ(a.getX() + 1.54, a.getY(), a.getZ());
                mol.add(t);
                int type = ap.getCrossingBondType();
                // A crossing bond type of 0 or less falls back to a single bond.
                mol.add(new MolBond(a, t, type > 0 ? type : MolBond.SINGLE));
                // Adding t to the group makes it part of the residue.
                sup.add(t);
            }
        }
        // Valences are checked only after all terminal atoms are bonded, so implicit hydrogens
        // fill only what is still free.
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            mol.getAtom(i).valenceCheck();
        }
    }

    /**
     * Returns the smallest superatom S-group of the molecule containing the atom, or null.
     */
    public static SuperatomSgroup getSmallestParentSuperatomSgroupOfAtom(Molecule mol, MolAtom atom) {
        SuperatomSgroup best = null;
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sg = mol.getSgroup(i);
            // The strict comparison keeps the first group found when sizes tie.
            if (sg instanceof SuperatomSgroup && sg.contains(atom)
                    && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = (SuperatomSgroup) sg;
            }
        }
        return best;
    }

    /** Whether the molecule has an atom with the given atomic number. */
    public static boolean hasAtom(Molecule mol, int atno) {
        return mol.getAtomCount(atno) > 0;
    }

    /** Whether one of the atoms with the given indices has the given atomic number. */
    public static boolean hasAtom(Molecule mol, int[] indices, int atno) {
        for (int i : indices) {
            // Negative or out-of-range indices are ignored rather than throwing.
            if (i >= 0 && i < mol.getAtomCount() && mol.getAtom(i).getAtno() == atno) {
                return true;
            }
        }
        return false;
    }

    /** Detaches the molecule from its document. */
    public static void removeDocument(Molecule mol) {
        mol.setDocument(null);
    }

    /** Detaches the molecule from its parent graph (a reaction or R-group structure). */
    public static void removeParent(Molecule mol) {
        mol.parentGraph = null;
        mol.setSupergraph(null);
    }
}
