package beldetia.marvin.space.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/** Measurements on picked atoms, as the distance, angle and dihedral tools make them. */
public class MeasurementMonitorTest {
    /**
     * The element type passed to ComponentElement when an atom is picked.
     */
    private static final int ATOM = 2;

    /** Butane-like chain C0-C1-C2-C3 with a 90° dihedral, and a label for the monitors. */
    private static MoleculeComponent chain() {
        Molecule m = new Molecule();
        // C1 is at the origin and C1-C2 lies along x with length 1.5. C0 is off the bond at 45°.
        // C0 leans toward y and C3 toward z, so the dihedral is 90°.
        MolAtom[] a = {new MolAtom(6, 1, 1, 0), new MolAtom(6, 0, 0, 0), new MolAtom(6, 1.5, 0, 0), new MolAtom(6, 2.5, 0, 1)};
        for (MolAtom x : a)
            m.add(x);
        for (int i = 0; i < 3; i++)
            m.add(new MolBond(a[i], a[i + 1]));
        return new MoleculeComponent(m);
    }

    private static void pick(Monitor mon, MoleculeComponent mc, int... atoms) {
        for (int i : atoms)
            mon.selectItem(new ComponentElement(mc, ATOM, i));
    }

    @Test
    public void distanceAngleAndDihedralOfPickedAtoms() {
        MoleculeComponent mc = chain();
        DistanceMonitor d = new DistanceMonitor();
        pick(d, mc, 1);
        assertFalse(d.isFull());
        // A monitor that is not yet full measures NaN.
        assertTrue(Double.isNaN(d.measurement()));
        pick(d, mc, 2, 3); // the third pick is ignored: a distance has two items
        assertTrue(d.isFull());
        assertEquals(2, d.getSelectedElements().length);
        assertEquals(1.5, d.measurement(), 1e-6);

        AngleMonitor ang = new AngleMonitor();
        pick(ang, mc, 0, 1, 2);
        assertEquals(45, ang.measurement(), 1e-4);

        DihedralMonitor dih = new DihedralMonitor();
        pick(dih, mc, 0, 1, 2, 3);
        assertEquals(90, Math.abs(dih.measurement()), 1e-3);

        Label label = new Label();
        label.selectItem(d);
        d.setLabel(label);
        // The distance is shown with two decimals followed by the Ångström sign.
        assertEquals("1.50 \u00c5", label.getText());
    }

    @Test
    public void dihedralDragTurnsTheFarSideOfTheMiddleBond() {
        MoleculeComponent mc = chain();
        // sideOf lists the atoms reached from the second atom without crossing the bond, starting
        // with that atom.
        assertArrayEquals(new int[] {2, 3}, DihedralMonitor.sideOf(mc.getMolecule(), 1, 2));
        assertArrayEquals(new int[] {1, 0}, DihedralMonitor.sideOf(mc.getMolecule(), 2, 1));

        // in a ring the two sides of a bond are connected: no turning
        Molecule ring = new Molecule();
        MolAtom[] a = new MolAtom[5];
        for (int i = 0; i < 5; i++) {
            // 1.2566 is about 2π/5, which puts five atoms on a unit circle.
            a[i] = new MolAtom(6, Math.cos(i * 1.2566), Math.sin(i * 1.2566), 0);
            ring.add(a[i]);
        }
        for (int i = 0; i < 5; i++)
            ring.add(new MolBond(a[i], a[(i + 1) % 5]));
        // Both sides of a ring bond reach each other, so the result is null.
        assertNull(DihedralMonitor.sideOf(ring, 0, 1));
    }
}
