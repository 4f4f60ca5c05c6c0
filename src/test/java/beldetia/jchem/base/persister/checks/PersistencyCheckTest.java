package beldetia.jchem.base.persister.checks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import org.junit.Test;

public class PersistencyCheckTest {

    /** ClCH=C=CHCl, with the given flags on the first C-Cl bond. */
    private static Molecule allene(int wedge) {
        Molecule m = new Molecule();
        // Chain C0=C1=C2 with a Cl on each end carbon, both Cl placed above the axis.
        MolAtom[] a = {new MolAtom(6, 0, 0, 0), new MolAtom(6, 1.3, 0, 0), new MolAtom(6, 2.6, 0, 0),
            new MolAtom(17, -0.7, 1.1, 0), new MolAtom(17, 3.3, 1.1, 0)};
        for (MolAtom x : a) {
            m.add(x);
        }
        m.add(new MolBond(a[0], a[1], 2));
        m.add(new MolBond(a[1], a[2], 2));
        // The wedge flag is ORed onto single bond type 1 in the same int.
        m.add(new MolBond(a[0], a[3], 1 | wedge));
        m.add(new MolBond(a[2], a[4], 1));
        return m;
    }

    @Test
    public void definedAxisDiffersFromUndefinedButNotFromItsMirrorImage() {
        HigherOrderStereoChecker c = new HigherOrderStereoChecker();
        // UP and DOWN are mirror images; the checker must report them as equal.
        assertTrue(c.check(allene(StereoConstants.UP), allene(StereoConstants.DOWN)));
        assertFalse(c.check(allene(StereoConstants.UP), allene(0)));
        // A wavy bond must not count as the same as no flag.
        assertFalse(c.check(allene(StereoConstants.WAVY), allene(0)));
    }

    private static Molecule ethane(int bondType) {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.3, 0, 0);
        m.add(c1);
        m.add(c2);
        // Type 1 gives CH3-CH3 and type 2 gives CH2=CH2, so the implicit hydrogen counts differ
        // (3+3 against 2+2).
        m.add(new MolBond(c1, c2, bondType));
        return m;
    }

    @Test
    public void implicitHydrogensMustAgree() {
        ImplicitHCountChecker c = new ImplicitHCountChecker();
        assertTrue(c.check(ethane(1), ethane(1)));
        // same atoms, CH3-CH3 against CH2=CH2
        assertFalse(c.check(ethane(1), ethane(2)));
    }
}
