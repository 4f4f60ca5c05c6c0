package beldetia.marvin.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * The molecule as van der Waals spheres at reference bond lengths, for surface areas and volume
 * without 3D coordinates. Implicit hydrogens are spheres of their own. Bonded spheres overlap;
 * overlaps of atoms that are not bonded are neglected. Reference bond length: the sum of the
 * covalent radii less 0.1 &Aring; (aromatic), 0.2 (double) or 0.3 (triple). Surface of atom i
 * (Labute's approximation): 4&pi;R<sub>i</sub><sup>2</sup> &minus; &pi;R<sub>i</sub>
 * &Sigma;<sub>j</sub> b<sub>ij</sub>, b<sub>ij</sub> = (R<sub>j</sub><sup>2</sup> &minus;
 * (R<sub>i</sub> &minus; d<sub>ij</sub>)<sup>2</sup>) / d<sub>ij</sub> clamped to [0, 2R<sub>i</sub>];
 * volume: the spheres less the caps cut off by bonded neighbours.
 */
class AtomSpheres {

    private static final double H_RADIUS = PeriodicSystem.getVanDerWaalsRadius(1);
    private static final double H_COVALENT = PeriodicSystem.getCovalentRadius(1);

    /**
     * The first n entries are the atoms in molecule order, and implicit hydrogens follow. Bond
     * indices point into this list.
     */
    private final List<double[]> spheres = new ArrayList<>(); // {radius, polar flag}
    private final List<int[]> bonds = new ArrayList<>();
    private final List<Double> lengths = new ArrayList<>();

    /**
     * @param probe added to every radius (1.4 &Aring; for the solvent accessible surface, 0 for
     *              the van der Waals one)
     */
    AtomSpheres(Molecule mol, double probe) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            spheres.add(new double[] {PeriodicSystem.getVanDerWaalsRadius(a.getAtno()) + probe, isPolar(a) ? 1 : 0});
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int t = b.getType();
            // Other bond types keep the full sum. For example, covalent radii of 0.76 and 0.76 in
            // a double bond give 1.52 - 0.2 = 1.32.
            double shorten = t == MolBond.AROMATIC ? 0.1 : t == 2 ? 0.2 : t == 3 ? 0.3 : 0;
            bond(mol.indexOf(b.getAtom1()), mol.indexOf(b.getAtom2()),
                    PeriodicSystem.getCovalentRadius(b.getAtom1().getAtno())
                            + PeriodicSystem.getCovalentRadius(b.getAtom2().getAtno()) - shorten);
        }
        // Hydrogens are appended only after every atom, so indices 0..n-1 stay equal to the
        // molecule's atom indices.
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            for (int h = 0; h < a.getImplicitHcount(); h++) {
                // An implicit hydrogen is polar when its N or O carrier is.
                spheres.add(new double[] {H_RADIUS + probe, isPolarHeavy(a) ? 1 : 0});
                // Hydrogen bonds count as single, with no shortening.
                bond(i, spheres.size() - 1, PeriodicSystem.getCovalentRadius(a.getAtno()) + H_COVALENT);
            }
        }
    }

    private void bond(int i, int j, double length) {
        bonds.add(new int[] {i, j});
        lengths.add(length);
    }

    private static boolean isPolarHeavy(MolAtom a) {
        return a.getAtno() == 7 || a.getAtno() == 8;
    }

    /** N and O atoms and the hydrogens on them. */
    private static boolean isPolar(MolAtom a) {
        if (isPolarHeavy(a)) {
            return true;
        }
        // An explicit hydrogen is polar only with exactly one bond, and that bond to N or O.
        return a.getAtno() == 1 && a.getBondCount() == 1 && isPolarHeavy(a.getBond(0).getOtherAtom(a));
    }

    /** The surface area of the spheres (&Aring;<sup>2</sup>); only the polar atoms' if polarOnly. */
    double surface(boolean polarOnly) {
        double[] cut = new double[spheres.size()];
        for (int k = 0; k < bonds.size(); k++) {
            int i = bonds.get(k)[0];
            int j = bonds.get(k)[1];
            double d = lengths.get(k);
            // b is not symmetric, so each end of a bond gets its own cut.
            cut[i] += b(radius(i), radius(j), d);
            cut[j] += b(radius(j), radius(i), d);
        }
        double sum = 0;
        for (int i = 0; i < spheres.size(); i++) {
            if (!polarOnly || spheres.get(i)[1] == 1) {
                double r = radius(i);
                // Clamped at 0, so an atom buried by its neighbours adds nothing instead of a
                // negative area.
                sum += Math.max(0, 4 * Math.PI * r * r - Math.PI * r * cut[i]);
            }
        }
        return sum;
    }

    private static double b(double ri, double rj, double d) {
        double v = (rj * rj - (ri - d) * (ri - d)) / d;
        // Spheres that do not touch (d >= ri + rj) give 0. Full cover gives 2ri. For example, ri =
        // rj = 1.7 and d = 1.5 give (2.89 - 0.04) / 1.5 = 1.9.
        return Math.max(0, Math.min(v, 2 * ri));
    }

    /** The volume of the union of the spheres (&Aring;<sup>3</sup>), bonded overlaps removed once. */
    double volume() {
        double v = 0;
        for (int i = 0; i < spheres.size(); i++) {
            double r = radius(i);
            v += 4.0 / 3.0 * Math.PI * r * r * r;
        }
        for (int k = 0; k < bonds.size(); k++) {
            int i = bonds.get(k)[0];
            int j = bonds.get(k)[1];
            double d = lengths.get(k);
            // Each bond removes the two caps of its lens, so the overlap is counted once. Overlaps
            // of atoms that are not bonded stay counted twice.
            v -= cap(radius(i), radius(j), d) + cap(radius(j), radius(i), d);
        }
        return v;
    }

    /** The cap of sphere ri inside sphere rj at distance d. */
    private static double cap(double ri, double rj, double d) {
        // The height of the cap. For equal radii this is ri - d/2, so ri = 1.7 and d = 1.5 give
        // 0.95. Spheres too far apart give a negative height, which is clamped to 0.
        double h = ri - (d * d + ri * ri - rj * rj) / (2 * d);
        h = Math.max(0, Math.min(h, 2 * ri));
        return Math.PI * h * h * (3 * ri - h) / 3;
    }

    private double radius(int i) {
        return spheres.get(i)[0];
    }
}
