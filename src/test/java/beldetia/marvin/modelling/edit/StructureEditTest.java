package beldetia.marvin.modelling.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.sketch.modules.AtomMapper;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.sketch.util.topology.FragmentFinders;
import beldetia.math.discrete.CombinationIterator;
import beldetia.struc.DPoint3;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Editing operations of the sketcher on structures: rotation, reflection, inversion, alignment,
 * selections, valence and atom maps.
 */
public class StructureEditTest {

    /**
     * Absolute tolerance for coordinates that follow exactly from the geometry.
     */
    private static final double EPS = 1e-9;

    /** Ethanol-like chain C0-C1-O2 along x, plus a lone methane C3. */
    private static Molecule chain() {
        Molecule m = new Molecule();
        m.add(new MolAtom(6, 0, 0, 0));
        m.add(new MolAtom(6, 1.5, 0, 0));
        m.add(new MolAtom(8, 2.3, 1.2, 0));
        m.add(new MolAtom(6, 8, 8, 0));
        m.add(new MolBond(m.getAtom(0), m.getAtom(1)));
        m.add(new MolBond(m.getAtom(1), m.getAtom(2)));
        return m;
    }

    @Test
    public void rotateTurnsAroundTheAxisThroughTheOrigin() {
        Molecule m = chain();
        // A quarter turn about z through the origin moves (1.5, 0) to (0, 1.5). Atom 0 lies on the
        // axis and stays put.
        Rotate.rotate(m, new DPoint3(0, 0, 0), new DPoint3(0, 0, 1), Math.PI / 2);
        assertEquals(0, m.getAtom(1).getX(), EPS);
        assertEquals(1.5, m.getAtom(1).getY(), EPS);
        assertEquals(0, m.getAtom(0).getX(), EPS);
    }

    @Test
    public void mirrorThroughPlaneKeepsAtomsOnIt() {
        Molecule m = chain();
        // These three points span the xz plane, so mirroring negates y only. O at (2.3, 1.2) goes
        // to (2.3, -1.2).
        MolAtom[] plane = {new MolAtom(6, 0, 0, 0), new MolAtom(6, 1, 0, 0), new MolAtom(6, 0, 0, 1)};
        Mirror.mirror(m, plane);
        assertEquals(1.5, m.getAtom(1).getX(), EPS);
        assertEquals(0, m.getAtom(1).getY(), EPS);
        assertEquals(-1.2, m.getAtom(2).getY(), EPS);
        assertEquals(2.3, m.getAtom(2).getX(), EPS);
    }

    @Test
    public void inversionSwapsWedges() {
        Molecule m = chain();
        // Bond 0 starts with an UP wedge so the flip can be checked.
        m.getBond(0).setFlags(StereoConstants.UP, StereoConstants.STEREO1_MASK);
        // Inversion through atom 1 at (1.5, 0): atom 0 goes to 2*1.5 - 0 = 3, and O's y goes from
        // 1.2 to -1.2. The wedge turns from UP to DOWN.
        Mirror.mirror(m, m.getAtom(1));
        assertEquals(3, m.getAtom(0).getX(), EPS);
        assertEquals(-1.2, m.getAtom(2).getY(), EPS);
        assertEquals(StereoConstants.DOWN, m.getBond(0).getFlags() & StereoConstants.STEREO1_MASK);
    }

    @Test
    public void directedMergeBringsPairedAtomsTogether() {
        Molecule fixed = new Molecule();
        fixed.add(new MolAtom(6, 0, 0, 0));
        fixed.add(new MolAtom(6, 0, 1.5, 0));
        Molecule frag = new Molecule();
        frag.add(new MolAtom(6, 10, 5, 0));
        frag.add(new MolAtom(6, 11.5, 5, 0));
        frag.add(new MolAtom(8, 12, 6, 0));
        List<MolAtom[]> pairs = new ArrayList<MolAtom[]>();
        pairs.add(new MolAtom[] {fixed.getAtom(0), frag.getAtom(0)});
        pairs.add(new MolAtom[] {fixed.getAtom(1), frag.getAtom(1)});
        // Only frag moves, so both paired atoms land on their fixed partners. Frag's own distances
        // stay: O to atom 1 is hypot(0.5, 1).
        DirectedMerge.align(fixed, frag, pairs);
        assertEquals(0, frag.getAtom(0).getLocation().distance(fixed.getAtom(0).getLocation()), EPS);
        assertEquals(0, frag.getAtom(1).getLocation().distance(fixed.getAtom(1).getLocation()), EPS);
        // rigid: the third atom keeps its distances
        assertEquals(Math.hypot(0.5, 1), frag.getAtom(2).getLocation().distance(frag.getAtom(1).getLocation()), EPS);
    }

    @Test
    public void selectionJoinAtomsAndOutgoingBond() {
        Molecule m = chain();
        SelectionMolecule sel = new SelectionMolecule();
        MSelectionDocument doc = new MSelectionDocument(sel);
        MoleculeRelatedUtilities.selectAtom(m.getAtom(1), sel);
        MoleculeRelatedUtilities.selectAtom(m.getAtom(2), sel);
        // Selecting both ends of the C1-O2 bond also pulls that bond into the selection.
        assertEquals(1, sel.getBondCount());
        // Atom 1 is the only selected atom bonded to an unselected one. Bond 0 (C0-C1) is the bond
        // leaving the selection.
        assertEquals(Arrays.asList(m.getAtom(1)), MoleculeRelatedUtilities.getStructureJoinAtoms(doc));
        assertEquals(m.getBond(0), MoleculeRelatedUtilities.findOneOutGoingBond(sel));
        assertTrue(MoleculeRelatedUtilities.hasSelection(doc));
        // Fragments follow bonds: C0 reaches O2 through C1, while the lone C3 stands apart.
        assertTrue(FragmentFinders.inSameFragment(m.getAtom(0), m.getAtom(2)));
        assertFalse(FragmentFinders.inSameFragment(m.getAtom(0), m.getAtom(3)));
    }

    @Test
    public void valenceLimitsBranching() {
        Molecule m = chain();
        // C1 has only two bonds, so it has room for more.
        assertTrue(MoleculeRelatedUtilities.canHaveMoreBonds(m.getAtom(1)));
        MolAtom c = new MolAtom(6, 2.3, -1.2, 0);
        m.add(c);
        m.add(new MolBond(m.getAtom(2), c));
        // the oxygen now has two bonds
        assertFalse(MoleculeRelatedUtilities.canHaveMoreBonds(m.getAtom(2)));
        m.getAtom(2).setCharge(1);
        // A +1 charge lets the oxygen take a third bond.
        assertTrue(MoleculeRelatedUtilities.canHaveMoreBonds(m.getAtom(2)));
    }

    @Test
    public void mapAndUnmapAtoms() {
        Molecule m = chain();
        m.getAtom(1).setAtomMap(2);
        // Map 2 is taken, so the lowest free map number is 1.
        assertEquals(1, MoleculeRelatedUtilities.findFreeAtomMap(m));
        AtomMapper mapper = new AtomMapper();
        // Atom 1 keeps map 2 and the other atoms fill in around it, giving 1 to 4 in atom order.
        assertTrue(mapper.mapAtoms(m, 27));
        int[] maps = new int[m.getAtomCount()];
        for (int i = 0; i < maps.length; i++) {
            maps[i] = m.getAtom(i).getAtomMap();
        }
        assertArrayEquals(new int[] {1, 2, 3, 4}, maps);
        // Everything is already mapped, so a second call changes nothing and returns false.
        assertFalse(mapper.mapAtoms(m, 27));
        // With null, atom 1's map is cleared as well.
        assertTrue(mapper.unmapAtoms(m, null));
        assertEquals(0, m.getAtom(1).getAtomMap());
    }

    @Test
    public void combinationsInLexicographicOrder() {
        List<String> seen = new ArrayList<String>();
        // Pairs drawn from 0..3 in lexicographic order: C(4,2) = 6 of them.
        for (CombinationIterator it = new CombinationIterator(4, 2); it.hasNext();) {
            seen.add(Arrays.toString(it.next()));
        }
        assertEquals(Arrays.asList("[0, 1]", "[0, 2]", "[0, 3]", "[1, 2]", "[1, 3]", "[2, 3]"), seen);
        // Choosing 3 out of 2 yields nothing.
        assertFalse(new CombinationIterator(2, 3).hasNext());
    }
}
