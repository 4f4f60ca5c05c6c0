package beldetia.struc.util.moleculeutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.Test;

/**
 * Bringing crossing bonds to the front or back, and merging atoms as the sketcher does.
 */
public class MoleculeEditUtilTest {

    private static MolAtom atom(Molecule m, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno, x, y, 0);
        m.add(a);
        return a;
    }

    private static MolBond bond(Molecule m, MolAtom a1, MolAtom a2, int type) {
        MolBond b = new MolBond(a1, a2, type);
        m.add(b);
        return b;
    }

    @Test
    public void crossingBondsMoveInPaintOrder() {
        Molecule m = new Molecule();
        // The a-b and c-d diagonals cross at (1,1); d-e only shares atom d with c-d and crosses
        // nothing.
        MolAtom a = atom(m, 6, 0, 0);
        MolAtom b = atom(m, 6, 2, 2);
        MolAtom c = atom(m, 6, 0, 2);
        MolAtom d = atom(m, 6, 2, 0);
        MolAtom e = atom(m, 8, 3, 0);
        MolBond diag1 = bond(m, a, b, 1);
        MolBond diag2 = bond(m, c, d, 2);
        MolBond side = bond(m, d, e, 1);
        assertTrue(BondCrossingUtil.crosses(diag1, diag2));
        assertFalse(BondCrossingUtil.crosses(diag2, side));

        // Taken before reordering, to check that moving bonds in the list leaves the neighbour
        // order of d alone.
        MolAtom[] ligandsOfD = d.getLigands();
        // true brings the bond to the front by moving it after the bond it crosses; other indices,
        // the bond count and the bond object itself stay as they were.
        assertTrue(BondCrossingUtil.arrangeCrossingBonds(diag1, m, true));
        assertEquals(1, m.indexOf(diag1));
        assertEquals(0, m.indexOf(diag2));
        assertEquals(2, m.indexOf(side));
        assertEquals(3, m.getBondCount());
        assertSame(diag1, a.getBondTo(b));
        // already in front: nothing to do
        assertFalse(BondCrossingUtil.arrangeCrossingBonds(diag1, m, true));

        // false sends it back behind diag2, restoring the first order.
        assertTrue(BondCrossingUtil.arrangeCrossingBonds(diag1, m, false));
        assertEquals(0, m.indexOf(diag1));
        assertEquals(1, m.indexOf(diag2));
        assertEquals(java.util.Arrays.asList(ligandsOfD), java.util.Arrays.asList(d.getLigands()));
        assertEquals(2, diag2.getType());
    }

    @Test
    public void mergedAtomTakesOverTheBonds() {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0);
        MolAtom o = atom(m, 8, 1.5, 0);
        // N sits 0.1 from O, close enough for a merge.
        MolAtom n = atom(m, 7, 1.5, 0.1);
        MolAtom c2 = atom(m, 6, 3, 0);
        bond(m, c1, o, 2);
        bond(m, o, c2, 1);
        bond(m, n, c2, 1);

        assertTrue(MergeUtil.isMergePossible(o, n));
        // The first atom is the one removed; the second keeps its place and takes over its bonds.
        MergeUtil.mergeAtoms(o, n, true);
        assertFalse(m.contains(o));
        assertEquals(3, m.getAtomCount());
        // the double bond moved to N, the bond to C2 that N already had is kept once
        assertEquals(2, n.getBondTo(c1).getType());
        assertEquals(2, n.getBondCount());
        assertEquals(2, m.getBondCount());
        assertEquals(1, c2.getBondCount());
    }

    @Test
    public void abbreviationTakesBondsOnlyOnFreeAttachmentPoints() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, 0, 0);
        MolAtom o = atom(m, 8, 1, 0);
        bond(m, c, o, 1);
        SuperatomSgroup oh = new SuperatomSgroup(m);
        oh.setSubscript("OH");
        oh.add(o);
        oh.addAttachmentPoint(o, 1);
        m.addSgroup(oh, true);
        MolAtom x = atom(m, 6, -2, 0);
        MolAtom y = atom(m, 6, -2, 1);
        MolAtom host = atom(m, 6, -1, 0);
        bond(m, x, host, 1);
        bond(m, y, host, 1);
        oh.contract(0);
        SgroupAtom sa = oh.getSuperAtom();
        // The one attachment point is already used by the crossing bond to C.
        assertEquals(0, oh.getFreeAttachmentPointCount());

        // the group's only attachment point is taken by the bond to C
        assertFalse(MergeUtil.isMergePossible(host, sa));
        oh.addAttachmentPoint(o, 2);
        // The host brings two bonds, so one free point is not enough; the third point added below
        // makes the merge possible.
        assertFalse(MergeUtil.isMergePossible(host, sa));
        oh.addAttachmentPoint(o, 3);
        assertTrue(MergeUtil.isMergePossible(host, sa));

        MergeUtil.mergeAtoms(host, sa, true);
        assertFalse(m.contains(host));
        // Bonds to C, X and Y, each on its own attachment point, so none is left free.
        assertEquals(3, sa.getBondCount());
        assertEquals(0, oh.getFreeAttachmentPointCount());
        assertNotNull(beldetia.struc.sgroup.SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(oh, sa.getBondTo(x)));
        // the bonds go back to the oxygen when the group is expanded
        oh.expand(0);
        assertTrue(o.isBoundTo(x));
        assertTrue(o.isBoundTo(y));
        assertTrue(o.isBoundTo(c));
    }
}
