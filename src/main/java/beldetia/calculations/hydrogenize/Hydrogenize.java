package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts implicit hydrogens (and lone pairs) to explicit atoms and back.
 * <p>
 * Removing explicit hydrogens takes the plain ones: a hydrogen without charge, isotope, radical,
 * atom map or wedge, single bonded to an element atom that is no hydrogen. The flags admit the
 * special kinds too: {@link #LONELY_H} (no bond), {@link #ISOTOPIC_H}, {@link #CHARGED_H},
 * {@link #RADICAL_H}, {@link #MAPPED_H}, {@link #WEDGED_H}, {@link #H_CONNECTED_H} (bonded to a
 * hydrogen), {@link #POLYMERENDGROUP_H} (bonded to an atom of a repeating unit it is not in),
 * {@link #SGROUPEND_H} (bonded to an atom of a superatom group it is not in),
 * {@link #VALENCE_ERROR_H} (bonded to an atom with a valence error), {@link #SGROUP_H} (the only
 * atom of an S-group) and {@link #BRIDGEHEAD_H} (bonded to an atom joining rings).
 */
public final class Hydrogenize {

    /**
     * Each kind is its own single bit, so flags combine with | and ALL_H (0x7fff) covers every one
     * of them.
     */
    public static final int LONELY_H = 0x1;
    public static final int ISOTOPIC_H = 0x2;
    public static final int CHARGED_H = 0x4;
    public static final int RADICAL_H = 0x8;
    public static final int MAPPED_H = 0x10;
    public static final int WEDGED_H = 0x20;
    public static final int H_CONNECTED_H = 0x40;
    public static final int POLYMERENDGROUP_H = 0x100;
    public static final int SGROUPEND_H = 0x200;
    public static final int VALENCE_ERROR_H = 0x400;
    public static final int SGROUP_H = 0x800;
    public static final int BRIDGEHEAD_H = 0x1000;
    /** All kinds of hydrogens. */
    public static final int ALL_H = 0x7fff;

    /** Default length of a new bond to hydrogen, relative to the C-C bond length 1.54. */
    private static final double H_BOND_RATIO = 1.09 / 1.54;

    private Hydrogenize() {
    }

    /** Adds explicit hydrogens for all implicit ones of the molecule. */
    public static boolean addHAtoms(Molecule mol) {
        return convertImplicitHToExplicit(mol, null, 0);
    }

    public static boolean convertImplicitHToExplicit(Molecule mol) {
        return convertImplicitHToExplicit(mol, null, 0);
    }

    public static boolean convertImplicitHToExplicit(Molecule mol, MolAtom[] atoms) {
        return convertImplicitHToExplicit(mol, atoms, 0);
    }

    /**
     * The cast selects the MoleculeGraph overload. Without it, a Molecule argument would resolve
     * to this method again and recurse.
     */
    public static boolean convertImplicitHToExplicit(Molecule mol, MolAtom[] atoms, int flags) {
        return convertImplicitHToExplicit((MoleculeGraph) mol, atoms, flags);
    }

    /**
     * Makes the implicit hydrogens of the given atoms (all atoms if null) explicit: each becomes
     * a hydrogen atom bonded to its atom, placed away from the other neighbours (in 3D for 3D
     * molecules). The flags are accepted for the callers that pass them and select nothing
     * else: every implicit hydrogen of the atoms is converted.
     *
     * @return whether a hydrogen was added
     */
    public static boolean convertImplicitHToExplicit(MoleculeGraph mol, MolAtom[] atoms, int flags) {
        // The atoms are collected before any hydrogen is added, so the new hydrogens are never
        // visited themselves.
        MolAtom[] targets = atoms != null ? atoms : atomsOf(mol);
        double len = bondLength(mol);
        boolean added = false;
        for (MolAtom atom : targets) {
            // Atom numbers of 0 or below, or past the last element, get no hydrogens.
            if (atom.getAtno() <= 0 || atom.getAtno() > PeriodicSystem.getElementCount()) {
                continue;
            }
            // A negative implicit count is treated as none.
            int h = Math.max(0, atom.getImplicitHcount());
            if (h == 0) {
                continue;
            }
            if (mol.getDim() == 3) {
                hydr3d(1, mol, atom, h, len);
            } else {
                place2D(mol, atom, h, len);
            }
            // Cleared once the hydrogens are placed, so they are not counted both implicitly and
            // explicitly.
            atom.setImplicitHcount(0);
            added = true;
        }
        return added;
    }

    public static boolean convertExplicitHToImplicit(Molecule mol) {
        return convertExplicitHToImplicit(mol, null, 0, true);
    }

    public static boolean convertExplicitHToImplicit(Molecule mol, int flags) {
        return convertExplicitHToImplicit(mol, null, flags, true);
    }

    /**
     * Removes the explicit hydrogens among the given atoms (all atoms if null) that the flags
     * allow to remove; their neighbours get them as implicit hydrogens.
     *
     * @param check if true, a hydrogen whose removal would change the implicit hydrogen count of
     *        its neighbour differently than by one (a neighbour that takes no implicit hydrogens,
     *        such as a query atom) is kept
     * @return whether a hydrogen was removed
     */
    public static boolean convertExplicitHToImplicit(MoleculeGraph mol, MolAtom[] atoms, int flags, boolean check) {
        // The whole list is built before anything is removed, so removals cannot change which
        // atoms are tested.
        List<MolAtom> removable = findRemovableHydrogens(mol, atoms, flags);
        boolean removed = false;
        for (MolAtom h : removable) {
            // A listed hydrogen with no bond is removed outright. This includes one whose only
            // neighbour, a hydrogen, was removed earlier in this loop.
            if (h.getBondCount() == 0) {
                mol.removeAtom(h);
                removed = true;
                continue;
            }
            MolAtom other = h.getLigand(0);
            // With check set, a query neighbour keeps its hydrogen.
            if (check && other.isQuery()) {
                continue;
            }
            // Read before the removal; the neighbour ends with one implicit hydrogen more than it
            // had.
            int implicit = Math.max(0, other.getImplicitHcount());
            mol.removeAtom(h);
            other.setImplicitHcount(implicit + 1);
            removed = true;
        }
        return removed;
    }

    /**
     * Returns the hydrogen atoms among the given ones (all atoms if null) that the flags allow to
     * turn implicit, in atom order.
     */
    public static List<MolAtom> findRemovableHydrogens(MoleculeGraph mol, MolAtom[] atoms, int flags) {
        MolAtom[] candidates = atoms != null ? atoms : atomsOf(mol);
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (MolAtom atom : candidates) {
            // Atoms passed in that are not in this molecule are left out.
            if (atom.getAtno() == 1 && mol.contains(atom) && isRemovable(mol, atom, flags)) {
                result.add(atom);
            }
        }
        return result;
    }

    private static boolean isRemovable(MoleculeGraph mol, MolAtom h, int flags) {
        // A bondless hydrogen needs LONELY_H and must also be uncharged, non-radical and without a
        // mass number; no other flag admits it.
        if (h.getBondCount() == 0) {
            return has(flags, LONELY_H) && h.getCharge() == 0 && h.getRadical() == 0 && h.getMassno() == 0;
        }
        // A hydrogen with two or more bonds is never removed, whatever the flags.
        if (h.getBondCount() != 1) {
            return false;
        }
        MolBond bond = h.getBond(0);
        MolAtom other = h.getLigand(0);
        // Only a single bond to a real element atom of this molecule can take the hydrogen back as
        // implicit.
        if (bond.getType() != MolBond.SINGLE || other.getAtno() <= 0
                || other.getAtno() > PeriodicSystem.getElementCount() || !mol.contains(other)) {
            return false;
        }
        // Each special kind blocks removal unless its flag is set. The bridgehead ring scan is
        // last, so it runs only when every cheaper test has passed.
        if ((other.getAtno() == 1 && !has(flags, H_CONNECTED_H))
                || (h.getMassno() != 0 && !has(flags, ISOTOPIC_H))
                || (h.getCharge() != 0 && !has(flags, CHARGED_H))
                || (h.getRadical() != 0 && !has(flags, RADICAL_H))
                || (h.getAtomMap() != 0 && !has(flags, MAPPED_H))
                || ((bond.getFlags() & StereoConstants.STEREO1_MASK) != 0 && !has(flags, WEDGED_H))
                || (other.hasValenceError() && !has(flags, VALENCE_ERROR_H))
                || (!has(flags, BRIDGEHEAD_H) && isBridgehead(mol, other))) {
            return false;
        }
        // S-group rules apply only to a Molecule; a plain MoleculeGraph skips them. Any one
        // S-group can block removal.
        if (mol instanceof Molecule) {
            for (Sgroup sg : ((Molecule) mol).getSgroupArray()) {
                boolean hIn = sg.contains(h);
                boolean otherIn = sg.contains(other);
                if (hIn && sg.getAtomArray().length == 1 && !has(flags, SGROUP_H)) {
                    return false;
                }
                // A hydrogen outside a superatom or repeating unit but bonded into it is an end
                // group of that S-group.
                if (!hIn && otherIn && sg instanceof SuperatomSgroup && !has(flags, SGROUPEND_H)) {
                    return false;
                }
                if (!hIn && otherIn && sg instanceof RepeatingUnitSgroup && !has(flags, POLYMERENDGROUP_H)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean has(int flags, int bit) {
        return (flags & bit) != 0;
    }

    /** An atom with three or more ring bonds joins rings (a bridgehead or fusion atom). */
    private static boolean isBridgehead(MoleculeGraph mol, MolAtom atom) {
        int ringBonds = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            // Bonds not found in the molecule (index -1) are not counted. A naphthalene fusion
            // carbon has three ring bonds and counts.
            int index = mol.indexOf(atom.getBond(i));
            if (index >= 0 && mol.isRingBond(index)) {
                ringBonds++;
            }
        }
        return ringBonds >= 3;
    }

    /**
     * Makes the free electron pairs of the given atoms (all if null) explicit lone pair atoms.
     *
     * @return whether a lone pair was added
     */
    public static boolean convertImplicitLonePairsToExplicit(MoleculeGraph mol, MolAtom[] atoms) {
        MolAtom[] targets = atoms != null ? atoms : atomsOf(mol);
        // Lone pair atoms sit at half the hydrogen bond length.
        double len = bondLength(mol) * 0.5;
        boolean added = false;
        for (MolAtom atom : targets) {
            int pairs = lonePairCount(atom);
            if (pairs > 0) {
                placeAround(mol, atom, pairs, len, MolAtom.LP);
                added = true;
            }
        }
        return added;
    }

    /**
     * Removes the explicit lone pair atoms.
     *
     * @return whether a lone pair was removed
     */
    public static boolean convertExplicitLonePairsToImplicit(MoleculeGraph mol) {
        boolean removed = false;
        // Walks backwards so that removing an atom does not shift indexes still to be visited.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.LP) {
                mol.removeAtom(atom);
                removed = true;
            }
        }
        return removed;
    }

    /** Free electron pairs of a main group atom: (valence electrons - used - charge) / 2. */
    private static int lonePairCount(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno <= 0 || atno > PeriodicSystem.getElementCount() || atno == 1) {
            return 0;
        }
        int group = mainGroupElectrons(atno);
        // Fewer than four valence electrons (groups 1 to 3) give no pairs.
        if (group < 4) {
            return 0;
        }
        int used = Math.max(0, atom.getImplicitHcount());
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom other = atom.getLigand(i);
            // An atom that already has explicit lone pairs gets none, so repeated calls add no
            // more.
            if (other.getAtno() == MolAtom.LP) {
                return 0;
            }
            int type = atom.getBond(i).getType();
            // Single, double and triple bonds use 1, 2 or 3 electrons; every other bond type
            // counts as 1.
            used += type >= 1 && type <= 3 ? type : 1;
        }
        // Neutral N with three single bonds: 5 - 3 = 2, one pair. O with two implicit H: 6 - 2 =
        // 4, two pairs. Integer division drops an odd electron, and a negative result gives 0.
        int free = group - used - atom.getCharge() - atom.getRadical();
        return Math.max(0, free / 2);
    }

    /** Valence electrons of main group elements, 0 for others. */
    private static int mainGroupElectrons(int atno) {
        // These are the first atoms of periods 2 to 7. Periods 2 and 3 have eight main group
        // elements in a row. Later periods have two, then six more after the transition metals.
        // Example: As (33) is offset 14 from 19, giving 5; Bi (83) is offset 28 from 55, also
        // giving 5.
        int[] periodStarts = {3, 11, 19, 37, 55, 87};
        for (int start : periodStarts) {
            int offset = atno - start;
            if (start <= 11) {
                if (offset >= 0 && offset < 8) {
                    return offset + 1;
                }
            } else if (offset >= 0 && offset < 2) {
                return offset + 1;
            } else if (start < 55 && offset >= 12 && offset < 18) {
                return offset - 9;
            } else if (start >= 55 && offset >= 26 && offset < 32) {
                return offset - 23;
            }
        }
        return 0;
    }

    /**
     * Adds the given number of atoms of the given element to the center with 3D coordinates:
     * opposite to its other neighbours, spread at tetrahedral angles.
     *
     * @return the new atoms
     */
    public static ArrayList<MolAtom> hydr3d(int hatno, MoleculeGraph mol, MolAtom center, int hcount, double hblen) {
        ArrayList<MolAtom> result = new ArrayList<MolAtom>();
        int left = hcount;
        // A center without neighbours gets its first atom on +x. From then on it has a neighbour,
        // so the rest point away from it.
        if (center.getBondCount() == 0 && left > 0) {
            result.add(addAt(mol, center, hatno, new double[] {1, 0, 0}, hblen));
            left--;
        }
        if (left == 0) {
            return result;
        }
        // away, u and v are orthonormal. New atoms lie on a cone of half angle tilt around away.
        double[] away = awayDirection(center, true);
        double[] u = perpendicular(away);
        double[] v = cross(away, u);
        int total = center.getBondCount() + left;
        double tilt;
        // One atom added to a center with two or more neighbours goes straight along away. Two
        // bonds in all are linear. Three are trigonal: 60 degrees off away is 120 from the one
        // neighbour. With four or more and one neighbour, 70.53 off away is 109.47 from that
        // neighbour. Otherwise the half angle is 54.7, so two new atoms end up 109.47 apart.
        if (left == 1 && center.getBondCount() > 1) {
            tilt = 0;
        } else if (total == 2) {
            tilt = 0;
        } else if (total == 3) {
            tilt = Math.toRadians(60);
        } else {
            tilt = Math.toRadians(center.getBondCount() == 1 ? 180 - 109.47 : 109.47 / 2);
        }
        for (int k = 0; k < left; k++) {
            // The new atoms are spread evenly around the cone.
            double phi = 2 * Math.PI * k / left;
            double[] d = new double[3];
            for (int j = 0; j < 3; j++) {
                d[j] = away[j] * Math.cos(tilt) + Math.sin(tilt) * (u[j] * Math.cos(phi) + v[j] * Math.sin(phi));
            }
            result.add(addAt(mol, center, hatno, d, hblen));
        }
        return result;
    }

    private static MolAtom addAt(MoleculeGraph mol, MolAtom center, int atno, double[] direction, double len) {
        MolAtom h = new MolAtom(atno);
        h.setXYZ(center.getX() + len * direction[0], center.getY() + len * direction[1], center.getZ() + len * direction[2]);
        mol.add(h);
        mol.add(new MolBond(center, h));
        return h;
    }

    private static void place2D(MoleculeGraph mol, MolAtom center, int count, double len) {
        placeAround(mol, center, count, len, 1);
    }

    /** Adds atoms of the element around the center in its plane, in the widest free angle. */
    private static List<MolAtom> placeAround(MoleculeGraph mol, MolAtom center, int count, double len, int atno) {
        // atan2 gives angles in (-pi, pi]. After sorting, the gap from the last angle back to the
        // first wraps through 2 pi.
        List<Double> angles = new ArrayList<Double>();
        for (int i = 0; i < center.getBondCount(); i++) {
            MolAtom o = center.getLigand(i);
            angles.add(Math.atan2(o.getY() - center.getY(), o.getX() - center.getX()));
        }
        java.util.Collections.sort(angles);
        double start;
        double span;
        if (angles.isEmpty()) {
            start = 0;
            span = 2 * Math.PI;
        } else if (angles.size() == 1) {
            start = angles.get(0);
            span = 2 * Math.PI;
        } else {
            start = angles.get(angles.size() - 1);
            span = angles.get(0) + 2 * Math.PI - start;
            for (int i = 1; i < angles.size(); i++) {
                if (angles.get(i) - angles.get(i - 1) > span) {
                    start = angles.get(i - 1);
                    span = angles.get(i) - angles.get(i - 1);
                }
            }
        }
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (int k = 0; k < count; k++) {
            // With neighbours, the atoms split the widest gap into count + 1 equal parts, so none
            // lands on a neighbour. One neighbour at 0 and three atoms give 90, 180 and 270
            // degrees. Without neighbours, the atoms spread over the full circle from 0.
            double a = angles.isEmpty() ? start + span * k / count : start + span * (k + 1) / (count + 1);
            MolAtom h = new MolAtom(atno);
            // New atoms take the center's z, so they stay in its plane.
            h.setXYZ(center.getX() + len * Math.cos(a), center.getY() + len * Math.sin(a), center.getZ());
            mol.add(h);
            mol.add(new MolBond(center, h));
            result.add(h);
        }
        return result;
    }

    private static double bondLength(MoleculeGraph mol) {
        // Without bonds, or when the bond length is not positive (NaN included), 1.54 is the base.
        // 1.54 times the ratio gives 1.09.
        double len = mol.getBondCount() > 0 ? mol.bondlength() : 1.54;
        if (!(len > 0)) {
            len = 1.54;
        }
        return len * H_BOND_RATIO;
    }

    private static MolAtom[] atomsOf(MoleculeGraph mol) {
        MolAtom[] atoms = new MolAtom[mol.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = mol.getAtom(i);
        }
        return atoms;
    }

    /** Unit vector pointing away from the neighbours of the atom (x axis if it has none). */
    private static double[] awayDirection(MolAtom center, boolean threeD) {
        double[] d = new double[3];
        for (int i = 0; i < center.getBondCount(); i++) {
            MolAtom o = center.getLigand(i);
            double[] w = {o.getX() - center.getX(), o.getY() - center.getY(), threeD ? o.getZ() - center.getZ() : 0};
            double l = norm(w);
            if (l > 0) {
                for (int j = 0; j < 3; j++) {
                    d[j] -= w[j] / l;
                }
            }
        }
        double l = norm(d);
        if (l < 1e-6) {
            // Neighbour directions that cancel, such as two opposite ones, leave no direction.
            // Then a vector perpendicular to the first neighbour is used.
            return center.getBondCount() == 0 ? new double[] {1, 0, 0} : perpendicular(unit(center, 0));
        }
        return new double[] {d[0] / l, d[1] / l, d[2] / l};
    }

    private static double[] unit(MolAtom center, int ligand) {
        MolAtom o = center.getLigand(ligand);
        double[] w = {o.getX() - center.getX(), o.getY() - center.getY(), o.getZ() - center.getZ()};
        double l = norm(w);
        return l > 0 ? new double[] {w[0] / l, w[1] / l, w[2] / l} : new double[] {1, 0, 0};
    }

    private static double[] perpendicular(double[] a) {
        // The helper axis is x unless a lies nearly along x, so the cross product stays far from
        // zero.
        double[] b = Math.abs(a[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        double[] c = cross(a, b);
        double l = norm(c);
        return new double[] {c[0] / l, c[1] / l, c[2] / l};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double norm(double[] a) {
        return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    }
}
