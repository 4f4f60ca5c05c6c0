package beldetia.marvin.sketch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.sketch.util.geometry.BondMerger;
import beldetia.marvin.sketch.util.geometry.Distance2D;
import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Distances and hit geometry the painter and the editor rely on (aromatic ring circles, pointing,
 * snapping a piece onto a bond).
 */
public class SketchGeometryTest {

    private static final double EPS = 1e-9;

    @Test
    public void segmentDistanceUsesFootInsideAndEndsOutside() {
        DPoint3 a = new DPoint3(0, 0, 0);
        DPoint3 b = new DPoint3(4, 0, 0);
        // The foot of the perpendicular, (2, 0), lies inside the segment, so the distance is 3.
        assertEquals(3, DistanceCalculations.distanceFromLineSegment(a, b, new DPoint3(2, 3, 0)), EPS);
        // Past end b, the distance is measured to b itself: from (4, 0) to (7, 4) is sqrt(9 + 16)
        // = 5.
        assertEquals(5, DistanceCalculations.distanceFromLineSegment(a, b, new DPoint3(7, 4, 0)), EPS);
        // A segment with both ends equal acts as a point: from (0, 0) to (3, 4) is 5.
        assertEquals(5, DistanceCalculations.distanceFromLineSegment(a, a, new DPoint3(3, 4, 0)), EPS);
        // z is ignored: the distance is measured in the drawing plane
        assertEquals(1, DistanceCalculations.distanceFromLineSegment(a, b, new DPoint3(1, 1, 9)), EPS);
    }

    @Test
    public void atomDistancesFollowTheTransform() {
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.5, 0, 0);
        CTransform3D t = new CTransform3D();
        t.setScale(10);
        // A null transform measures the raw coordinates. A scale of 10 turns the 1.5 gap into 15.
        assertEquals(1.5, DistanceCalculations.calculate2DDistance(c1, c2, null), EPS);
        assertEquals(15, DistanceCalculations.calculate2DDistance(c1, c2, t), EPS);
        // The point (7.5, 5) is in transformed space. The bond runs from (0, 0) to (15, 0), so its
        // foot is (7.5, 0) and the distance is 5.
        assertEquals(5, DistanceCalculations.distanceFromAtomPair(c1, c2, t, 7.5, 5), EPS);
        MolAtom[] all = {c1, c2, new MolAtom(6, 5, 0, 0)};
        // c1 itself, at distance 0, is passed over. c2 at 1.5 beats the atom at 5.
        assertSame(c2, DistanceCalculations.findNearestAtom(c1, null, all));
    }

    @Test
    public void onlyLabelledAtomsContainNeighbours() {
        Molecule m = new Molecule();
        MolAtom o = new MolAtom(8, 0, 0, 0);
        MolAtom c = new MolAtom(6, 0.1, 0.05, 0);
        MolAtom c2 = new MolAtom(6, 1.5, 0, 0);
        m.add(o);
        m.add(c);
        m.add(c2);
        m.add(new MolBond(c, c2));
        // The unbonded oxygen is drawn with a label. The carbon 0.11 away falls inside it.
        assertTrue(DistanceCalculations.isLabelOfAtomContainingAtom(o, c, null));
        // a bonded neutral carbon is drawn without a label
        assertFalse(DistanceCalculations.isLabelOfAtomContainingAtom(c, o, null));
        // The carbon at 1.5 lies outside the oxygen label.
        assertFalse(DistanceCalculations.isLabelOfAtomContainingAtom(o, c2, null));
    }

    @Test
    public void nearestAtomAndBondWithinReach() {
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 2, 0, 0);
        MolAtom n = new MolAtom(7, 4, 0, 0);
        Molecule m = new Molecule();
        m.add(c1);
        m.add(c2);
        m.add(n);
        MolBond b1 = new MolBond(c1, c2);
        MolBond b2 = new MolBond(c2, n);
        m.add(b1);
        m.add(b2);
        MolAtom[] atoms = {c1, c2, n};
        // (2.2, 0.1) is about 0.22 from c2, within the 0.5 reach.
        assertSame(c2, Distance2D.findNearAtom(atoms, 2.2, 0.1, 0.5, false, null));
        // (1, 1) is sqrt(2) from both c1 and c2, beyond the reach.
        assertNull(Distance2D.findNearAtom(atoms, 1, 1, 0.5, false, null));
        // a labelled atom (N) is reachable a bit farther when labels count
        assertNull(Distance2D.findNearAtom(atoms, 4.6, 0, 0.5, false, null));
        assertSame(n, Distance2D.findNearAtom(atoms, 4.6, 0, 0.5, true, null));
        // (3, 0.2) is 0.2 above b2, which runs from x = 2 to x = 4. At (3, 1) the gap of 1 is too
        // far.
        assertSame(b2, Distance2D.findNearBond(new MolBond[] {b1, b2}, 3, 0.2, 0.5, null));
        assertNull(Distance2D.findNearBond(new MolBond[] {b1, b2}, 3, 1, 0.5, null));
    }

    @Test
    public void bondMergerLaysGuestBondOntoHostBond() {
        MolAtom h1 = new MolAtom(6, 1, 1, 0);
        MolAtom h2 = new MolAtom(6, 1, 2.5, 0);
        MolAtom g1 = new MolAtom(6, 5, 0, 0);
        MolAtom g2 = new MolAtom(6, 6.5, 0, 0);
        // The guest runs along x and the host along y, both 1.5 long. The transform turns the
        // guest a quarter turn and moves it so g1 lands on h1 and g2 on h2.
        CTransform3D t = new BondMerger(new MolBond(h1, h2), new MolBond(g1, g2), null).getTransform();
        DPoint3 p1 = g1.getLocation();
        DPoint3 p2 = g2.getLocation();
        t.transform(p1);
        t.transform(p2);
        assertEquals(0, p1.distance(h1.getLocation()), 1e-9);
        assertEquals(0, p2.distance(h2.getLocation()), 1e-9);
        // With single atoms the transform only shifts g1 onto h1.
        CTransform3D shift = new BondMerger(h1, g1, null).getTransform();
        DPoint3 p = g1.getLocation();
        shift.transform(p);
        assertEquals(0, p.distance(h1.getLocation()), 1e-9);
    }
}
