package beldetia.struc.graphics.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells where electron flow arrows may start and end in a molecule. Electrons start from atoms
 * that have free electrons (a lone pair, a radical or a negative charge) or from bonds. They go
 * <ul>
 * <li>from an atom to another atom, to a bond of the atom, or to the atom pair of a new bond
 * between the atom and a non-neighbour;</li>
 * <li>from a bond to one of its atoms, to a bond sharing an atom with it, or to the atom pair of
 * a new bond between one of its atoms and an atom not bonded to that one.</li>
 * </ul>
 */
public final class EFlowPlacementValidators {
    /**
     * These zero-length arrays set the type for toArray and are the result for a null source. They
     * have no elements, so sharing them changes nothing.
     */
    private static final MolAtom[] NO_ATOMS = new MolAtom[0];
    private static final MolBond[] NO_BONDS = new MolBond[0];
    private static final MolAtom[][] NO_PAIRS = new MolAtom[0][];

    private EFlowPlacementValidators() {
    }

    /**
     * Returns the atoms with free electrons.
     */
    public static MolAtom[] getValidSourceAtoms(Molecule m) {
        List<MolAtom> list = new ArrayList<MolAtom>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (hasFreeElectrons(m, a)) {
                list.add(a);
            }
        }
        return list.toArray(NO_ATOMS);
    }

    /**
     * Returns all bonds: each can give its electrons.
     */
    public static MolBond[] getValidSourceBonds(Molecule m) {
        // Every bond is a source, with no check on its order or on the atoms.
        MolBond[] bonds = new MolBond[m.getBondCount()];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = m.getBond(i);
        }
        return bonds;
    }

    /**
     * Returns the atom pairs of the source bonds.
     */
    public static MolAtom[][] getValidSourceAtomPairs(Molecule m) {
        // Pairs follow bond index order, so pairs[i] holds the atoms of getValidSourceBonds(m)[i].
        MolAtom[][] pairs = new MolAtom[m.getBondCount()][];
        for (int i = 0; i < pairs.length; i++) {
            MolBond b = m.getBond(i);
            pairs[i] = new MolAtom[] {b.getAtom1(), b.getAtom2()};
        }
        return pairs;
    }

    /**
     * Returns the atoms electrons of <code>src</code> can move to: all other atoms.
     */
    public static MolAtom[] getValidSinkAtoms(Molecule m, MolAtom src) {
        // A null source gives an empty result here and in every other sink method.
        if (src == null) {
            return NO_ATOMS;
        }
        List<MolAtom> list = new ArrayList<MolAtom>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Atoms are compared by identity, so only src itself is left out.
            if (m.getAtom(i) != src) {
                list.add(m.getAtom(i));
            }
        }
        return list.toArray(NO_ATOMS);
    }

    /**
     * Returns the atoms electrons of bond <code>src</code> can move to: its two atoms.
     */
    public static MolAtom[] getValidSinkAtoms(Molecule m, MolBond src) {
        if (src == null) {
            return NO_ATOMS;
        }
        // Both atoms are returned in bond order, whether or not they have free electrons.
        return new MolAtom[] {src.getAtom1(), src.getAtom2()};
    }

    /**
     * Returns the bonds of <code>src</code>, whose order its electrons can raise.
     */
    public static MolBond[] getValidSinkBonds(Molecule m, MolAtom src) {
        if (src == null) {
            return NO_BONDS;
        }
        MolBond[] bonds = new MolBond[src.getBondCount()];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = src.getBond(i);
        }
        return bonds;
    }

    /**
     * Returns the bonds sharing an atom with <code>src</code>.
     */
    public static MolBond[] getValidSinkBonds(Molecule m, MolBond src) {
        if (src == null) {
            return NO_BONDS;
        }
        List<MolBond> list = new ArrayList<MolBond>();
        for (MolAtom a : new MolAtom[] {src.getAtom1(), src.getAtom2()}) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                // The check leaves out src and keeps a bond reached through both atoms of src from
                // being listed twice.
                if (b != src && !list.contains(b)) {
                    list.add(b);
                }
            }
        }
        return list.toArray(NO_BONDS);
    }

    /**
     * Returns the pairs of <code>src</code> with each atom it is not bonded to: new bonds its
     * electrons can form.
     */
    public static MolAtom[][] getValidSinkAtomPairs(Molecule m, MolAtom src) {
        if (src == null) {
            return NO_PAIRS;
        }
        List<MolAtom[]> list = new ArrayList<MolAtom[]>();
        // A null exclude means only src itself and its bonded atoms are skipped.
        addNewBondPairs(m, src, null, list);
        return list.toArray(NO_PAIRS);
    }

    /**
     * Returns the pairs of an atom of <code>src</code> with each atom not bonded to it (other than
     * the other atom of the bond): new bonds the bond electrons can form.
     */
    public static MolAtom[][] getValidSinkAtomPairs(Molecule m, MolBond src) {
        if (src == null) {
            return NO_PAIRS;
        }
        List<MolAtom[]> list = new ArrayList<MolAtom[]>();
        // Each pair starts with the atom that gives the electrons. The bond partner is excluded on
        // both sides, so no pair is listed twice.
        addNewBondPairs(m, src.getAtom1(), src.getAtom2(), list);
        addNewBondPairs(m, src.getAtom2(), src.getAtom1(), list);
        return list.toArray(NO_PAIRS);
    }

    private static void addNewBondPairs(Molecule m, MolAtom a, MolAtom exclude, List<MolAtom[]> list) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom b = m.getAtom(i);
            // A null result from getBondTo means a and b are not bonded, so a new bond between
            // them is possible.
            if (b != a && b != exclude && a.getBondTo(b) == null) {
                list.add(new MolAtom[] {a, b});
            }
        }
    }

    private static boolean hasFreeElectrons(Molecule m, MolAtom a) {
        // Any one of a negative charge, a radical or a lone pair is enough. Lone pairs are looked
        // up by the atom's index in m.
        return a.getCharge() < 0 || a.getRadicalCount() > 0 || m.getLonePairCount(m.indexOf(a)) > 0;
    }
}
