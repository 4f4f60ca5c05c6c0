package beldetia.struc.util.atomutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

/**
 * Atom label text and the side the hydrogens go to, as the painter asks for them.
 */
public class AtomSymbolTest {

    /**
     * Option asking for the hydrogens to be written into the label.
     */
    private static final int H = AtomSymbol.HYDROGENS;

    /** Ethanol drawn from left to right: C at x=0, C at x=1.5, O up and right. */
    private static Molecule ethanol() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.5, 0, 0);
        MolAtom o = new MolAtom(8, 2.25, 1.3, 0);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolBond(c1, c2, 1));
        m.add(new MolBond(c2, o, 1));
        return m;
    }

    /**
     * Uses the atom's own flags; a null transform takes the coordinates as stored.
     */
    private static String label(MolAtom a, int opts, CTransform3D t) {
        return AtomSymbol.generate(a, opts, a.getFlags(), t);
    }

    @Test
    public void hydrogensGoAwayFromTheBonds() {
        Molecule m = ethanol();
        MolAtom c1 = m.getAtom(0);
        MolAtom o = m.getAtom(2);
        // The methyl's only bond points right, so its hydrogens go left; the oxygen's bond points
        // down and left, so its H goes right.
        assertEquals("H3C", label(c1, H, null));
        assertEquals("OH", label(o, H, null));
        assertEquals("C", label(c1, 0, null));
        // The middle carbon has bonds on both sides and is written symbol first.
        assertEquals("CH2", label(m.getAtom(1), H, null));

        // mirrored view: the bonds of the methyl now point to the left
        CTransform3D mirror = new CTransform3D();
        // Half a turn about the y axis flips x, which sends every bond the other way.
        mirror.setRotation(0, 1, 0, Math.PI);
        assertEquals("CH3", label(c1, H, mirror));
        assertEquals("HO", label(o, H, mirror));

        // a lone chalcogen or halogen is written hydrogen first, other atoms symbol first
        Molecule water = new Molecule();
        water.add(new MolAtom(8));
        assertEquals("H2O", label(water.getAtom(0), H, null));
        Molecule ammonia = new Molecule();
        ammonia.add(new MolAtom(7));
        assertEquals("NH3", label(ammonia.getAtom(0), H, null));
        assertEquals(AtomLabelDirection.RIGHT, AtomLabelDirection.calculate(ammonia.getAtom(0), null, 3));
    }

    @Test
    public void specialAtomsIsotopesAndAliases() {
        Molecule m = ethanol();
        MolAtom c1 = m.getAtom(0);
        c1.setMassno(13);
        // The mass number goes before the symbol as ^{...} markup; the hydrogens stay in front of
        // it.
        assertEquals("H3^{13}C", label(c1, H, null));
        assertEquals("^{13}C", label(c1, 0, null));

        MolAtom r = new MolAtom(MolAtom.RGROUP);
        r.setRgroup(1);
        assertEquals("R1", label(r, H, null));
        MolAtom list = new MolAtom(MolAtom.LIST);
        list.setList(new int[] {6, 7});
        // List atoms show their elements in brackets; a not-list gets a leading "!".
        assertEquals("[C,N]", label(list, H, null));
        MolAtom notList = new MolAtom(MolAtom.NOTLIST);
        notList.setList(new int[] {8});
        assertEquals("![O]", label(notList, 0, null));

        m.getAtom(2).setAliasstr("OEt");
        // An alias replaces the whole label, hydrogens included.
        assertEquals("OEt", label(m.getAtom(2), H, null));
        MolAtom d = new MolAtom(1);
        d.setMassno(2);
        assertFalse(label(d, 0, null).isEmpty());
        assertTrue(label(new MolAtom(MolAtom.MULTICENTER), 0, null).isEmpty());
    }

    @Test
    public void queryPropertiesAndAromaticElements() {
        MolAtom a = new MolAtom(6);
        // The second argument names properties to leave out: "cH" stops H from counting, and "cHa"
        // also leaves out the aromaticity set below.
        assertFalse(QueryUtil.hasQueryProp(a, ""));
        a.setQProp("H", 1);
        assertTrue(QueryUtil.hasQueryProp(a, ""));
        assertFalse(QueryUtil.hasQueryProp(a, "cH"));
        a.setQueryAromaticity(1);
        assertTrue(QueryUtil.hasQueryProp(a, "cH"));
        assertFalse(QueryUtil.hasQueryProp(a, "cHa"));

        // Takes atomic numbers: N and Se can be aromatic, F cannot, and the ANY query atom is
        // refused.
        assertTrue(AromaticUtil.canBeAromatic(7));
        assertTrue(AromaticUtil.canBeAromatic(34));
        assertFalse(AromaticUtil.canBeAromatic(9));
        assertFalse(AromaticUtil.canBeAromatic(MolAtom.ANY));
    }
}
