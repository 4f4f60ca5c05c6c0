package beldetia.marvin.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.license.LicenseException;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * 3D alignment: the licence check, and the MMFF94 torsion and nonbonded terms a flexible
 * alignment uses (through the force field interface), against finite differences.
 */
public class MMFFAlignmentTest {

    /** HO-CH2-CH2-CH2-NH-CH3 with hydrogens, minimized with MMFF94. */
    private static Molecule molecule() throws Exception {
        // Atoms 0 to 5 are C, C, C, N, C, O. The bonds make the chain O5-C0-C1-C2-N3-C4.
        Molecule m = new Molecule();
        m.setDim(3);
        double[][] x = {{0, 0, 0}, {1.5, 0, 0}, {2.1, 1.3, 0}, {3.6, 1.3, 0.3}, {4.2, 2.5, 0.9}, {-0.6, -1.1, 0.5}};
        int[] el = {6, 6, 6, 7, 6, 8};
        MolAtom[] a = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            a[i] = new MolAtom(el[i], x[i][0], x[i][1], x[i][2]);
            m.add(a[i]);
        }
        for (int i = 0; i < 4; i++) {
            m.add(new MolBond(a[i], a[i + 1], 1));
        }
        m.add(new MolBond(a[0], a[5], 1));
        // Hydrogens are added after the six heavy atoms, so indices 6 and up are hydrogens; the
        // side test below relies on that.
        Hydrogenize.convertImplicitHToExplicit(m);
        MMFF94 ff = new MMFF94();
        ff.init(m);
        ff.optimize(1e-5);
        // The tests use the minimized coordinates, not the starting ones.
        return ff.getMoleculeWithLastUsedCoordinates();
    }

    private static double[][] coordinates(Molecule m) {
        double[][] c = new double[m.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            c[i] = new double[] {m.getAtom(i).getX(), m.getAtom(i).getY(), m.getAtom(i).getZ()};
        }
        return c;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double dihedral(double[][] c, int i, int j, int k, int l) {
        double[] b1 = sub(c[j], c[i]), b2 = sub(c[k], c[j]), b3 = sub(c[l], c[k]);
        double[] n1 = cross(b1, b2), n2 = cross(b2, b3);
        // The atan2 form gives a signed dihedral in (-pi, pi].
        return Math.atan2(Math.sqrt(dot(b2, b2)) * dot(b1, n2), dot(n1, n2));
    }

    /** The coordinates with the atoms in side turned by angle about the axis from c[a] to c[b]. */
    private static double[][] rotated(double[][] c, int a, int b, boolean[] side, double angle) {
        double[] u = sub(c[b], c[a]);
        double len = Math.sqrt(dot(u, u));
        // The axis must be a unit vector for the rotation formula.
        u = new double[] {u[0] / len, u[1] / len, u[2] / len};
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double[][] r = new double[c.length][];
        for (int i = 0; i < c.length; i++) {
            double[] p = sub(c[i], c[b]);
            if (side[i]) {
                double[] uxp = cross(u, p);
                double up = dot(u, p);
                p = new double[] {p[0] * cos + uxp[0] * sin + u[0] * up * (1 - cos),
                    p[1] * cos + uxp[1] * sin + u[1] * up * (1 - cos), p[2] * cos + uxp[2] * sin + u[2] * up * (1 - cos)};
            }
            r[i] = new double[] {p[0] + c[b][0], p[1] + c[b][1], p[2] + c[b][2]};
        }
        return r;
    }

    @Test
    public void alignmentNeedsItsLicence() throws Exception {
        Molecule q = molecule();
        PairwiseAlignment pa = new PairwiseAlignment();
        try {
            pa.setQuery(q);
            pa.similarity(q.cloneMolecule());
            fail("aligned without a licence");
        } catch (LicenseException expected) {
            // The refusal message names the 3D Alignment product.
            assertTrue(expected.getMessage().contains("3D Alignment"));
        }
    }

    @Test
    public void rotationVectorLongerThanPiTurnsByItsLength() {
        // 3pi/2 about z is the same turn as pi/2 about -z: x goes to -y
        Quaternion q = new QuatRotate().getExpM(new double[] {0, 0, 1.5 * Math.PI}, 1.5 * Math.PI);
        q.updateRotationMatrix();
        double[] x = q.rotate(new double[] {1, 0, 0});
        assertEquals(0, x[0], 1e-9);
        assertEquals(-1, x[1], 1e-9);
    }

    @Test
    public void torsionAndNonbondedDerivatives() throws Exception {
        Molecule m = molecule();
        MMFF ff = new MMFF();
        ff.init(m);
        double[][] c = coordinates(m);
        // the C2-C3 bond (atoms 1 and 2); the C3 side is atoms 2, 3, 4 and their hydrogens
        boolean[] side = new boolean[c.length];
        for (int i = 0; i < c.length; i++) {
            // A hydrogen's only ligand is its heavy atom, so ligand 0 tells which side it is on.
            side[i] = i == 2 || i == 3 || i == 4 || (i >= 6 && (m.getAtom(i).getLigand(0) == m.getAtom(2)
                    || m.getAtom(i).getLigand(0) == m.getAtom(3) || m.getAtom(i).getLigand(0) == m.getAtom(4)));
        }
        // Atom 2 is the axis end at c[b], so rotating it would not move it anyway.
        side[2] = false;
        double h = 1e-4;
        // A central difference with a twist of plus and minus 1e-4 rad.
        double[][] plus = rotated(c, 1, 2, side, h), minus = rotated(c, 1, 2, side, -h);
        ff.setCoordinates(plus);
        double ePlus = ff.dihedralEnergy(1, 2);
        // The change is divided by the measured dihedral change, so the sign of the twist need not
        // match the dihedral's sign convention.
        double phiPlus = dihedral(plus, 0, 1, 2, 3);
        ff.setCoordinates(minus);
        double eMinus = ff.dihedralEnergy(1, 2);
        double phiMinus = dihedral(minus, 0, 1, 2, 3);
        // The analytic gradient is taken at the unrotated coordinates, which are restored first.
        ff.setCoordinates(c);
        double analytic = ff.dihedralGradient(1, 2);
        assertEquals((ePlus - eMinus) / (phiPlus - phiMinus), analytic, 1e-5);
        assertTrue(ff.dihedralEnergy(1, 2) != 0);
        // a torsion is found only in the direction its central bond was built in
        assertEquals(0, ff.dihedralEnergy(2, 1), 0);

        // the O...N pair (atoms 5 and 3): derivative by their distance
        double[] u = sub(c[3], c[5]);
        double r = Math.sqrt(dot(u, u));
        double[][] far = coordinates(m), near = coordinates(m);
        for (int k = 0; k < 3; k++) {
            // Atom 3 moves along the unit O-to-N vector, so the distance changes by plus and minus
            // h and the denominator is 2h.
            far[3][k] += u[k] / r * h;
            near[3][k] -= u[k] / r * h;
        }
        ff.setCoordinates(far);
        double eFar = ff.longRangeEnergy(5, 3);
        ff.setCoordinates(near);
        double eNear = ff.longRangeEnergy(5, 3);
        ff.setCoordinates(c);
        assertEquals((eFar - eNear) / (2 * h), ff.longRangeGradient(5, 3), 1e-6);
        // bonded and 1-3 pairs have no nonbonded term
        assertEquals(0, ff.longRangeEnergy(0, 1), 0);
        assertEquals(0, ff.longRangeEnergy(0, 2), 0);
    }
}
