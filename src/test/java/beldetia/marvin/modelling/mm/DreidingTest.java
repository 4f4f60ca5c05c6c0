package beldetia.marvin.modelling.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/** The DREIDING force field: typing, analytic against numeric gradient, minimization. */
public class DreidingTest {

    /** N-methylformamide-like O=C-N-C with hydrogens left implicit, slightly distorted. */
    private static Molecule amide() {
        Molecule m = new Molecule();
        MolAtom o = new MolAtom(8, 0.05, 1.25, 0.1);
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom n = new MolAtom(7, 1.2, -0.7, 0.15);
        MolAtom me = new MolAtom(6, 2.5, -0.1, -0.2);
        MolAtom c2 = new MolAtom(6, -1.3, -0.75, -0.1);
        MolAtom c3 = new MolAtom(6, -2.6, -0.1, 0.3);
        m.add(o);
        m.add(c);
        m.add(n);
        m.add(me);
        m.add(c2);
        m.add(c3);
        // Order 2 makes this a C=O double bond, which the O_2 and C_2 types rest on.
        m.add(new MolBond(o, c, 2));
        m.add(new MolBond(c, n, 1));
        m.add(new MolBond(n, me, 1));
        m.add(new MolBond(c, c2, 1));
        m.add(new MolBond(c2, c3, 1));
        return m;
    }

    @Test
    public void typesGradientAndMinimization() throws Exception {
        Molecule m = amide();
        Dreiding d = new Dreiding();
        // Atom indexes follow add order: 0 is O, 1 is the carbonyl C, 2 is N, 5 is the terminal C.
        d.init(m);
        assertEquals("O_2", Dreiding.getDreidingAtomTypeLabel(d.getDreidingAtomTypeID(0)));
        assertEquals("C_2", Dreiding.getDreidingAtomTypeLabel(d.getDreidingAtomTypeID(1)));
        // The N next to the carbonyl carbon counts as an amide nitrogen and gets the resonant type
        // N_R.
        assertTrue(d.isAmideNitrogen(2));
        assertEquals("N_R", Dreiding.getDreidingAtomTypeLabel(d.getDreidingAtomTypeID(2)));
        assertEquals("C_3", Dreiding.getDreidingAtomTypeLabel(d.getDreidingAtomTypeID(5)));
        // The expected C=O rest length is 0.67 + 0.56 - 0.01 = 1.22, which the minimized C=O must
        // approach.
        assertEquals(0.67 + 0.56 - 0.01, d.getEqulibriumBondLength(0, 1), 1e-12);

        double before = d.getEnergy();
        // Copied before the numeric derivative is taken, so later evaluations cannot change the
        // array being compared.
        double[] analytic = d.getForceFieldGradient().clone();
        double[] numeric = d.getNumericDerivates();
        for (int i = 0; i < analytic.length; i++) {
            // Relative tolerance of 1e-3 of the numeric value, never below 1e-3 absolute for small
            // components.
            assertEquals("gradient component " + i, numeric[i], analytic[i], 1e-3 * Math.max(1, Math.abs(numeric[i])));
        }

        GradientOptimization o = new GradientOptimization(d);
        o.setGradientRMSLimit(0.001);
        assertTrue(o.run());
        assertTrue(d.getEnergy() < before);
        Molecule opt = d.getMoleculeWithLastUsedCoordinates();
        MolAtom c = opt.getAtom(1);
        MolAtom ox = opt.getAtom(0);
        double co = Math.sqrt(Math.pow(c.getX() - ox.getX(), 2) + Math.pow(c.getY() - ox.getY(), 2)
            + Math.pow(c.getZ() - ox.getZ(), 2));
        // 0.02 around the 1.22 rest length worked out above.
        assertEquals(1.22, co, 0.02);
    }

    @Test
    public void printingTheFieldLeavesItsEnergy() throws Exception {
        Dreiding d = new Dreiding();
        d.init(amide());
        double e = d.getEnergy();
        assertTrue(d.toString().length() > 0);
        // Building the text must not change the state the energy is computed from.
        assertEquals(e, d.getEnergy(), 1e-9);
    }
}
