package beldetia.calculations.clean.fixers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repairs the 2D drawing of a molecule where it is broken, keeping the rest in place: atoms
 * without coordinates (all at one point), atoms lying on another atom, and atoms of bonds much
 * longer or shorter than the usual bond length of the molecule get new positions; the other
 * atoms stay fixed. A molecule without usable coordinates gets a full 2D layout; 3D molecules are
 * left alone.
 */
public final class Fixer2D {

    /** A bond counts as broken when it is shorter or longer than this factor of the usual one. */
    private static final double BOND_TOLERANCE = 0.5;
    /** Atoms closer than this fraction of the usual bond length overlap. */
    private static final double OVERLAP = 0.2;

    private Fixer2D() {
    }

    /**
     * Repairs the molecule's 2D coordinates.
     *
     * @return whether coordinates were changed
     */
    public static boolean fixStructure(Molecule mol) {
        return fixStructure(mol, null);
    }

    /**
     * Repairs the molecule's 2D coordinates; the clean options are passed on to the layout
     * (for example a time limit such as {@code "t2000"}).
     *
     * @return whether coordinates were changed
     */
    public static boolean fixStructure(Molecule mol, String options) {
        int n = mol.getAtomCount();
        if (n == 0) {
            return false;
        }
        if (mol.getDim() == 3) {
            return false;
        }
        // With no 2D coordinates, or all atoms on one point, the whole molecule gets a full
        // layout. A single atom is never laid out and gives false.
        if (mol.getDim() != 2 || allAtOnePoint(mol)) {
            return n > 1 && mol.clean(2, options);
        }
        double usual = usualBondLength(mol);
        boolean[] broken = new boolean[n];
        boolean any = false;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            double len = distance(b.getAtom1(), b.getAtom2());
            // With a usual length of 1.5, bonds shorter than 0.75 or longer than 2.25 are marked.
            // With no usual length (0), lengths are not checked.
            if (usual > 0 && Math.abs(len - usual) > BOND_TOLERANCE * usual) {
                any |= markShorterSide(mol, b, broken);
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Without a usual length the limit is 0.2. Only the later atom of an overlapping
                // pair is marked, so the earlier one is not moved for this overlap.
                if (distance(mol.getAtom(i), mol.getAtom(j)) < OVERLAP * (usual > 0 ? usual : 1)) {
                    broken[j] = true;
                    any = true;
                }
            }
        }
        if (!any) {
            return false;
        }
        List<Integer> fixed = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            if (!broken[i]) {
                fixed.add(i);
            }
        }
        int[] keep = new int[fixed.size()];
        for (int i = 0; i < keep.length; i++) {
            keep[i] = fixed.get(i);
        }
        // Only the marked atoms move; the unmarked ones are passed as fixed.
        return mol.partialClean(2, keep, options);
    }

    /** Repairs the root structure and every R-group member of an R-group molecule. */
    public static boolean fixStructure(RgMolecule mol) {
        boolean changed = fixStructure(mol.getRoot());
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                changed |= fixStructure(mol.getRgroupMember(i, j));
            }
        }
        return changed;
    }

    /**
     * Marks the atoms of the smaller side of a broken bond (the end atom itself if the bond is in
     * a ring or its sides are equal) to be laid out again.
     */
    private static boolean markShorterSide(Molecule mol, MolBond bond, boolean[] broken) {
        boolean[] side = new boolean[mol.getAtomCount()];
        int count = reach(mol, bond.getAtom2(), bond, side);
        // If atom1 is reached from atom2, the bond is in a ring. With 10 atoms, 3 on atom2's side
        // marks those 3, while 5 on each side marks atom1's side.
        if (side[mol.indexOf(bond.getAtom1())] || count * 2 >= mol.getAtomCount()) {
            // a ring bond, or the second side is the larger one: take the first side or atom
            Arrays.fill(side, false);
            int other = reach(mol, bond.getAtom1(), bond, side);
            // If atom1's side holds more than half, or the bond is in a ring, only atom2 moves.
            if (side[mol.indexOf(bond.getAtom2())] || other * 2 > mol.getAtomCount()) {
                Arrays.fill(side, false);
                side[mol.indexOf(bond.getAtom2())] = true;
            }
        }
        for (int i = 0; i < side.length; i++) {
            broken[i] |= side[i];
        }
        return true;
    }

    /** Marks the atoms reachable from the start without crossing the bond; returns their count. */
    private static int reach(Molecule mol, MolAtom start, MolBond skip, boolean[] seen) {
        List<MolAtom> stack = new ArrayList<MolAtom>();
        stack.add(start);
        seen[mol.indexOf(start)] = true;
        int count = 1;
        while (!stack.isEmpty()) {
            MolAtom a = stack.remove(stack.size() - 1);
            for (int i = 0; i < a.getBondCount(); i++) {
                if (a.getBond(i) == skip) {
                    continue;
                }
                MolAtom o = a.getLigand(i);
                int k = mol.indexOf(o);
                // Neighbours not in the molecule (index below 0) are not followed.
                if (k >= 0 && !seen[k]) {
                    seen[k] = true;
                    count++;
                    stack.add(o);
                }
            }
        }
        return count;
    }

    private static boolean allAtOnePoint(Molecule mol) {
        MolAtom first = mol.getAtom(0);
        for (int i = 1; i < mol.getAtomCount(); i++) {
            // Atoms within 1e-4 of the first atom count as lying on one point.
            if (distance(first, mol.getAtom(i)) > 1e-4) {
                return false;
            }
        }
        return mol.getAtomCount() > 1;
    }

    /** The median bond length, 0 for a molecule without bonds. */
    private static double usualBondLength(Molecule mol) {
        int m = mol.getBondCount();
        if (m == 0) {
            return 0;
        }
        double[] lengths = new double[m];
        for (int i = 0; i < m; i++) {
            lengths[i] = distance(mol.getBond(i).getAtom1(), mol.getBond(i).getAtom2());
        }
        Arrays.sort(lengths);
        // For an even count this is the upper median: with 4 bonds it is lengths[2].
        return lengths[m / 2];
    }

    private static double distance(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        return Math.sqrt(dx * dx + dy * dy);
    }
}
