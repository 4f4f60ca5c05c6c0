package beldetia.calculations.clean.fixers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Measures the bond lengths and bond angles of a 2D drawing against the drawing rules, and mends
 * the faults it can mend locally, by moving the part of the molecule beyond a faulty bond.
 * <p>
 * Lengths: the prevailing (median) bond length of the drawing is the reference; a bond more than
 * {@value #LENGTH_TOLERANCE} times it longer or shorter is wrong. Angles: at an atom with two
 * neighbours the angle must be near 180 degrees for a linear atom (triple bond or cumulated double
 * bonds) and within 120 &plusmn; {@value #ANGLE_TOLERANCE} degrees otherwise (ring atoms are not
 * judged); at an atom with more neighbours no two neighbouring bonds may be closer than
 * {@value #MIN_ANGLE} degrees.
 */
public final class MoleculeCheckerFixer {

    static final double LENGTH_TOLERANCE = 0.3;
    static final double ANGLE_TOLERANCE = 35;
    static final double LINEAR_TOLERANCE = 15;
    static final double MIN_ANGLE = 30;

    private MoleculeCheckerFixer() {
    }

    /** The measured structure of a check: the adapter over the checked molecule. */
    public static class CheckResult {
        private final MoleculeAdapter structure;

        CheckResult(MoleculeAdapter structure) {
            this.structure = structure;
        }

        public MoleculeAdapter getStructure() {
            return structure;
        }
    }

    /** The bonds of wrong length, with the reference length. */
    public static class WrongLengthBonds {
        private final CheckResult result;
        private final List<MolBond> wrongBonds;
        private final double reference;

        WrongLengthBonds(CheckResult result, List<MolBond> wrongBonds, double reference) {
            this.result = result;
            this.wrongBonds = wrongBonds;
            this.reference = reference;
        }

        public List<MolBond> getWrongBonds() {
            return wrongBonds;
        }

        public int getWrongBondCount() {
            return wrongBonds.size();
        }

        /** The length bonds should have. */
        public double getReferenceLength() {
            return reference;
        }

        public CheckResult getBondLengthResult() {
            return result;
        }
    }

    /** The wrong angles: for each, the center atom and its two bonds. */
    public static class WrongAngleBonds {
        private final CheckResult result;
        private final List<MolAtom> centers = new ArrayList<>();
        private final List<MolBond[]> pairs = new ArrayList<>();

        WrongAngleBonds(CheckResult result) {
            this.result = result;
        }

        void add(MolAtom center, MolBond b1, MolBond b2) {
            centers.add(center);
            pairs.add(new MolBond[] {b1, b2});
        }

        /** The bonds forming wrong angles, each once. */
        public List<MolBond> getWrongBonds() {
            Set<MolBond> set = new LinkedHashSet<>();
            for (MolBond[] p : pairs) {
                set.addAll(Arrays.asList(p));
            }
            return new ArrayList<>(set);
        }

        public int getWrongAngleCount() {
            return pairs.size();
        }

        public CheckResult getAngleResult() {
            return result;
        }
    }

    /** Measures the bond lengths of the molecule. */
    public static WrongLengthBonds checkBondLengths(Molecule molecule) {
        CheckResult result = new CheckResult(new MoleculeAdapter(molecule));
        int n = molecule.getBondCount();
        List<MolBond> wrong = new ArrayList<>();
        if (n == 0) {
            return new WrongLengthBonds(result, wrong, 0);
        }
        double[] lengths = new double[n];
        for (int i = 0; i < n; i++) {
            lengths[i] = length(molecule.getBond(i));
        }
        double[] sorted = lengths.clone();
        Arrays.sort(sorted);
        // Upper median: with 4 bonds this is the third shortest.
        double reference = sorted[n / 2];
        for (int i = 0; i < n; i++) {
            // A reference of 1.5 allows lengths from 1.05 to 1.95. A reference of 0 or less marks
            // every bond.
            if (reference <= 0 || Math.abs(lengths[i] - reference) > LENGTH_TOLERANCE * reference) {
                wrong.add(molecule.getBond(i));
            }
        }
        return new WrongLengthBonds(result, wrong, reference);
    }

    /**
     * Gives each wrong bond the reference length by moving the smaller part of the molecule beyond
     * it along the bond.
     *
     * @return false when a wrong bond is in a ring or has no direction (coincident atoms), so that
     *         it cannot be mended alone
     */
    public static boolean fixBondLengths(Object wrongLengthBonds) {
        // Any other argument type throws ClassCastException.
        WrongLengthBonds w = (WrongLengthBonds) wrongLengthBonds;
        MoleculeAdapter adapter = w.getBondLengthResult().getStructure();
        for (MolBond b : w.getWrongBonds()) {
            Set<MolAtom> side = adapter.side(b.getAtom2(), b);
            // If atom1 is reached from atom2, the bond is in a ring. Returning here leaves the
            // bonds handled earlier already moved.
            if (side.contains(b.getAtom1())) {
                return false;
            }
            Set<MolAtom> other = adapter.side(b.getAtom1(), b);
            // The length is measured now, after the moves for earlier bonds, which can have
            // changed it.
            double len = length(b);
            if (len == 0) {
                return false;
            }
            // A reference of 1.5 and a length of 1.0 give f = 0.5; moving atom2's side by half the
            // bond vector makes the bond 1.5 long.
            double f = (w.getReferenceLength() - len) / len;
            double dx = (b.getAtom2().getX() - b.getAtom1().getX()) * f;
            double dy = (b.getAtom2().getY() - b.getAtom1().getY()) * f;
            // The smaller side moves, and atom1's side moves the opposite way. On a tie, atom2's
            // side moves.
            if (other.size() < side.size()) {
                side = other;
                dx = -dx;
                dy = -dy;
            }
            for (MolAtom a : side) {
                a.setXY(a.getX() + dx, a.getY() + dy);
            }
        }
        return true;
    }

    /** Measures the bond angles of the molecule. */
    public static WrongAngleBonds checkBondAngles(Molecule molecule) {
        MoleculeAdapter adapter = new MoleculeAdapter(molecule);
        WrongAngleBonds wrong = new WrongAngleBonds(new CheckResult(adapter));
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom c = molecule.getAtom(i);
            List<MolBond> bonds = new ArrayList<>();
            for (int k = 0; k < c.getBondCount(); k++) {
                // Only bonds of the molecule count as neighbours.
                if (molecule.indexOf(c.getBond(k)) >= 0) {
                    bonds.add(c.getBond(k));
                }
            }
            if (bonds.size() == 2) {
                double angle = angle(c, bonds.get(0), bonds.get(1));
                // Linear atoms are judged even in rings; only the 120 degree rule skips ring
                // atoms.
                if (isLinear(c, bonds)) {
                    if (Math.abs(angle - 180) > LINEAR_TOLERANCE) {
                        wrong.add(c, bonds.get(0), bonds.get(1));
                    }
                } else if (!adapter.isRingAtom(c) && Math.abs(angle - 120) > ANGLE_TOLERANCE) {
                    wrong.add(c, bonds.get(0), bonds.get(1));
                }
            } else if (bonds.size() > 2) {
                // Bonds are sorted by direction so each is compared with the next one around the
                // atom; the modulo pairs the last bond with the first.
                bonds.sort((a, b) -> Double.compare(direction(c, a), direction(c, b)));
                for (int k = 0; k < bonds.size(); k++) {
                    MolBond b1 = bonds.get(k);
                    MolBond b2 = bonds.get((k + 1) % bonds.size());
                    // angle() gives the smaller way round, so a narrow fan is also caught on the
                    // wrap pair: directions 0, 10 and 20 give 10, 10 and 20.
                    if (angle(c, b1, b2) < MIN_ANGLE) {
                        wrong.add(c, b1, b2);
                    }
                }
            }
        }
        return wrong;
    }

    /**
     * Mends each wrong angle at an atom with two neighbours by turning the smaller part beyond one
     * of its bonds about the atom, to 180 degrees for a linear atom and 120 degrees otherwise.
     *
     * @return false when an angle cannot be mended so (crowded atoms with more neighbours, or both
     *         bonds in rings)
     */
    public static boolean fixBondAngles(Object wrongAngleBonds) {
        WrongAngleBonds w = (WrongAngleBonds) wrongAngleBonds;
        MoleculeAdapter adapter = w.getAngleResult().getStructure();
        for (int i = 0; i < w.centers.size(); i++) {
            MolAtom c = w.centers.get(i);
            MolBond[] p = w.pairs.get(i);
            // Any center without exactly two bonds stops the fix with false; centers handled
            // before it stay mended.
            if (c.getBondCount() != 2) {
                return false;
            }
            List<MolBond> bonds = Arrays.asList(p);
            double target = isLinear(c, bonds) ? 180 : 120;
            Set<MolAtom> moving = null;
            MolBond fixedBond = null;
            for (int k = 0; k < 2; k++) {
                Set<MolAtom> side = adapter.side(p[k].getOtherAtom(c), p[k]);
                // A side holding the center is a ring side and cannot turn alone. Of the other
                // sides the smaller one moves, the first on a tie.
                if (!side.contains(c) && (moving == null || side.size() < moving.size())) {
                    moving = side;
                    fixedBond = p[1 - k];
                }
            }
            if (moving == null) {
                return false;
            }
            MolBond movingBond = fixedBond == p[0] ? p[1] : p[0];
            // This is the signed angle from the fixed bond to the moving bond, in [-180, 180);
            // adding 540 keeps the left operand positive. For directions 170 and -170, the
            // difference 340 gives -20.
            double current = ((direction(c, movingBond) - direction(c, fixedBond)) % 360 + 540) % 360 - 180;
            double sign = current >= 0 ? 1 : -1;
            // The moving bond stays on its side of the fixed bond. With a current angle of -20 and
            // a target of 120, the turn is -100, ending at -120.
            double rotation = Math.toRadians(sign * target - current);
            double cos = Math.cos(rotation);
            double sin = Math.sin(rotation);
            for (MolAtom a : moving) {
                double x = a.getX() - c.getX();
                double y = a.getY() - c.getY();
                a.setXY(c.getX() + x * cos - y * sin, c.getY() + x * sin + y * cos);
            }
        }
        return true;
    }

    private static boolean isLinear(MolAtom c, List<MolBond> bonds) {
        int doubles = 0;
        for (MolBond b : bonds) {
            // One triple bond or two double bonds make the atom linear.
            if (b.getType() == 3) {
                return true;
            }
            if (b.getType() == 2) {
                doubles++;
            }
        }
        return doubles == 2;
    }

    private static double length(MolBond b) {
        return Math.hypot(b.getAtom2().getX() - b.getAtom1().getX(), b.getAtom2().getY() - b.getAtom1().getY());
    }

    /** The direction of the bond seen from the atom, in degrees. */
    private static double direction(MolAtom c, MolBond b) {
        MolAtom o = b.getOtherAtom(c);
        return Math.toDegrees(Math.atan2(o.getY() - c.getY(), o.getX() - c.getX()));
    }

    /** The angle between two bonds at the atom, 0 to 180 degrees. */
    private static double angle(MolAtom c, MolBond b1, MolBond b2) {
        double d = Math.abs(direction(c, b1) - direction(c, b2)) % 360;
        // Directions 170 and -170 differ by 340, which gives 20.
        return d > 180 ? 360 - d : d;
    }
}
