/*
 * Static helpers that read and edit Molecule structures: converting to RgMolecule, cloning lists,
 * finding and counting atoms by atomic number, fusing fragments into one 2D molecule, classifying
 * plain compounds and shifting set sequence numbers. The R atom and attachment point helpers
 * delegate to collectAtoms, getAtomCount and containsAtom with MolAtom.RGROUP or
 * MolAtom.RGROUP_ATTACHMENT as the atomic number. Editing methods change the passed molecule in
 * place, and the class has no fields, so no state is kept between calls.
 */
package com.beldetia.markush.util;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MoleculeUtils {

    private MoleculeUtils() {
    }

    /**
     * Transforms the specified <code>Molecule</code> to an <code>RgMolecule</code> instance.
     * Copies a reference if <code>mol</code> is already an <code>RgMolecule</code>.
     */
    public static RgMolecule getAsRgMolecule(Molecule mol) {
        if (mol instanceof RgMolecule) {
            return (RgMolecule) mol;
        }

        // Any other Molecule becomes the root of a new RgMolecule.
        RgMolecule markushMol = new RgMolecule();
        markushMol.setRoot(mol);
        return markushMol;
    }

    /**
     * Returns a new list holding the clone of each molecule, in iteration order.
     */
    public static List<Molecule> cloneMolecules(Iterable<Molecule> molecules) {
        List<Molecule> result = new ArrayList<Molecule>();
        for (Molecule mol : molecules) {
            result.add(mol.clone());
        }
        return result;
    }

    /**
     * Duplicates collapse in the set, so a molecule with two R atoms of group 1 and one of group 2
     * yields {1, 2}.
     */
    public static Set<Integer> collectRGroupIds(final Molecule mol) {
        Set<Integer> rGroups = new HashSet<Integer>();

        final int count = mol.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            // 134: R atom
            if (atom.getAtno() == MolAtom.RGROUP) {
                rGroups.add(atom.getRgroup());
            }
        }
        return rGroups;
    }

    public static List<MolAtom> collectRAtoms(final Molecule mol) {
        return collectAtoms(mol, MolAtom.RGROUP);
    }

    public static List<MolAtom> collectAttachmentAtoms(final Molecule mol) {
        return collectAtoms(mol, MolAtom.RGROUP_ATTACHMENT);
    }

    /**
     * Scans atom indices from 0 up to the atom count of getGraphUnion and keeps matches in index
     * order.
     */
    public static List<MolAtom> collectAtoms(final Molecule mol, final int atno) {
        List<MolAtom> result = new ArrayList<MolAtom>();

        final int count = mol.getGraphUnion().getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == atno) {
                result.add(atom);
            }
        }
        return result;
    }

    public static int getAttachmentAtomCount(Molecule mol) {
        return getAtomCount(mol, MolAtom.RGROUP_ATTACHMENT);
    }

    /**
     * Counts over getAtomArray; the result is zero when no atom has the given atomic number.
     */
    public static int getAtomCount(Molecule mol, final int atno) {
        int cnt = 0;
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.getAtno() == atno) {
                ++cnt;
            }
        }
        return cnt;
    }

    public static boolean containsRAtom(Molecule mol) {
        return containsAtom(mol, MolAtom.RGROUP);
    }

    public static boolean containsAttachmentAtom(final Molecule mol) {
        return containsAtom(mol, MolAtom.RGROUP_ATTACHMENT);
    }

    /**
     * Returns at the first match; an empty molecule gives false.
     */
    public static boolean containsAtom(final Molecule mol, final int atno) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (mol.getAtom(i).getAtno() == atno) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all R atoms from the specified <code>Molecule</code>.
     */
    public static void removeRAtoms(Molecule mol) {
        // The R atoms are gathered into a separate list first, so removing atoms does not disturb
        // the scan that finds them.
        for (MolAtom atom : collectRAtoms(mol)) {
            mol.removeAtom(atom);
        }
    }

    /**
     * Fuses the specified <code>fragments</code> into one single molecule.
     */
    public static Molecule fuseFragments(Collection<Molecule> fragments) {
        return fuseFragments(fragments, true);
    }

    /**
     * Fuses the specified <code>fragments</code> into one single molecule.
     * If <code>clone</code> is <code>false</code>, the fragments themselves are fused instead of copies.
     */
    public static Molecule fuseFragments(Collection<Molecule> fragments, final boolean clone) {
        // The result is always two-dimensional; each fragment, or its clone when clone is true, is
        // fused in, and CleanUtil.arrangeComponents then arranges the separate components. An
        // empty collection gives an empty molecule.
        Molecule result = new Molecule();
        result.setDim(2);
        for (Molecule fragment : fragments) {
            result.fuse(clone ? fragment.clone() : fragment);
        }

        CleanUtil.arrangeComponents(result, true, true);
        return result;
    }

    /**
     * A molecule counts as a compound only if it is not an RgMolecule, not a query, not a
     * reaction, and has neither attachment point atoms nor pseudo atoms; failing any one test
     * gives false.
     */
    public static boolean isCompound(Molecule mol) {
        // 138: attachment point atom
        return !(mol instanceof RgMolecule)
                && !mol.isQuery()
                && !mol.isReaction()
                && !containsAtom(mol, MolAtom.RGROUP_ATTACHMENT)
                && !containsAtom(mol, MolAtom.PSEUDO);
    }

    /**
     * Raises every nonzero set sequence number of atoms, bonds and superatoms of superatom
     * S-groups by one, so 1 becomes 2 and 2 becomes 3, while 0 stays 0.
     */
    public static void shiftSetSeq(Molecule mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.getSetSeq() != 0) {
                atom.setSetSeq(atom.getSetSeq() + 1);
            }
        }
        for (MolBond bond : mol.getBondArray()) {
            if (bond.getSetSeq() != 0) {
                bond.setSetSeq(bond.getSetSeq() + 1);
            }
        }
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof SuperatomSgroup) {
                MolAtom atom = ((SuperatomSgroup) sg).getSuperAtom();
                if (atom.getSetSeq() != 0) {
                    atom.setSetSeq(atom.getSetSeq() + 1);
                }
            }
        }
    }
}
