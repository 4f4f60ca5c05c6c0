package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.Test;

/**
 * The rules of the molecule model that the jobs rest on, through the model as callers build it.
 */
public class MoleculeModelTest {

    /**
     * Each new atom goes 1.5 units along x past the one before (x = atom count before adding ×
     * 1.5, so the third atom sits at x = 3.0), so no two atoms share a position.
     */
    private static MolAtom atom(Molecule m, int atno) {
        MolAtom a = new MolAtom(atno, m.getAtomCount() * 1.5, 0, 0);
        m.add(a);
        return a;
    }

    /**
     * Adds the bond to the molecule as well; a built MolBond alone is not counted by getBondCount.
     */
    private static MolBond bond(Molecule m, MolAtom a1, MolAtom a2, int type) {
        MolBond b = new MolBond(a1, a2, type);
        m.add(b);
        return b;
    }

    /** Ethanol, C-C-O. */
    private static Molecule ethanol() {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6);
        MolAtom c2 = atom(m, 6);
        MolAtom o = atom(m, 8);
        bond(m, c1, c2, 1);
        bond(m, c2, o, 1);
        return m;
    }

    /** Kekulé benzene. */
    private static Molecule benzene() {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            // Atoms are placed on the unit circle in 60° steps (i = 1 is at about 0.5, 0.866)
            // rather than with the helper, which would put them all on a line.
            a[i] = new MolAtom(6, Math.cos(i * Math.PI / 3), Math.sin(i * Math.PI / 3), 0);
            m.add(a[i]);
        }
        for (int i = 0; i < 6; i++) {
            // (i + 1) % 6 closes the ring from atom 5 back to atom 0; even i gives the double
            // bonds 0-1, 2-3 and 4-5.
            bond(m, a[i], a[(i + 1) % 6], i % 2 == 0 ? 2 : 1);
        }
        return m;
    }

    @Test
    public void hydrogensFollowValenceChargeAndBonds() {
        Molecule m = ethanol();
        // Hydrogens are valence minus bond order: the end carbon has one bond so 3, the middle
        // carbon 2, and the oxygen, valence 2, gets 1.
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertEquals(2, m.getAtom(1).getImplicitHcount());
        assertEquals(1, m.getAtom(2).getImplicitHcount());

        Molecule ammonium = new Molecule();
        MolAtom n = atom(ammonium, 7);
        n.setCharge(1);
        // The positive charge raises nitrogen's hydrogens from 3 to 4 with no bonds at all.
        assertEquals(4, n.getImplicitHcount());

        // explicit hydrogens are added as atoms and taken away again
        m.hydrogenize(true);
        // 3 heavy atoms plus their 6 implicit hydrogens made explicit gives 9.
        assertEquals(9, m.getAtomCount());
        assertEquals(0, m.getAtom(0).getImplicitHcount());
        m.hydrogenize(false);
        assertEquals(3, m.getAtomCount());
        assertEquals(3, m.getAtom(0).getImplicitHcount());

        // a pentavalent carbon is a valence error
        Molecule bad = new Molecule();
        MolAtom c = atom(bad, 6);
        for (int i = 0; i < 5; i++) {
            // A new fluorine is added on every pass, so atom 1 is the first fluorine; only the
            // carbon is flagged.
            bond(bad, c, atom(bad, 9), 1);
        }
        bad.valenceCheck();
        assertTrue(c.hasValenceError());
        assertFalse(bad.getAtom(1).hasValenceError());
    }

    @Test
    public void aromatizeAndDearomatizeBenzeneOnly() {
        Molecule m = benzene();
        m.aromatize();
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(MolBond.AROMATIC, m.getBond(i).getType());
        }
        // An aromatic carbon keeps one implicit hydrogen, as in the Kekulé form.
        assertEquals(1, m.getAtom(0).getImplicitHcount());
        assertTrue(m.dearomatize());
        int doubles = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            doubles += m.getBond(i).getType() == 2 ? 1 : 0;
        }
        // Only the count of double bonds is fixed; which three bonds get them is not checked.
        assertEquals(3, doubles);

        Molecule cyclohexane = new Molecule();
        MolAtom[] a = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            a[i] = atom(cyclohexane, 6);
        }
        for (int i = 0; i < 6; i++) {
            bond(cyclohexane, a[i], a[(i + 1) % 6], 1);
        }
        cyclohexane.aromatize();
        // Without alternating double bonds the ring stays single-bonded but is still a ring, with
        // one smallest ring.
        assertEquals(1, cyclohexane.getBond(0).getType());
        assertTrue(cyclohexane.isRingBond(0));
        assertEquals(1, cyclohexane.getSSSR().length);
    }

    @Test
    public void fragmentsAreFoundAndFused() {
        Molecule m = ethanol();
        Molecule water = new Molecule();
        atom(water, 8);
        m.fuse(water);
        assertEquals(4, m.getAtomCount());
        // Fusing adds water's atom without bonding it, so the molecule now has two fragments and
        // still 2 bonds.
        assertEquals(2, m.getFragCount());
        SelectionMolecule[] frags = m.findFrags();
        assertEquals(2, frags.length);
        assertEquals(4, frags[0].getAtomCount() + frags[1].getAtomCount());
        Molecule[] mols = m.findFrags(Molecule.class, 0);
        // The fragment order is not fixed, so the smaller one, the lone water oxygen, is taken
        // with min.
        assertEquals(1, Math.min(mols[0].getAtomCount(), mols[1].getAtomCount()));
        assertEquals(2, m.getBondCount());
    }

    @Test
    public void formulaAndMass() {
        Molecule m = ethanol();
        assertEquals("C2H6O", m.getFormula());
        // Average mass 2 × 12.011 + 6 × 1.008 + 15.999 ≈ 46.07; monoisotopic 2 × 12 + 6 × 1.007825
        // + 15.994915 ≈ 46.0419.
        assertEquals(46.07, m.getMass(), 0.01);
        assertEquals(46.0419, m.getExactMass(), 0.001);
        m.getAtom(2).setMassno(18);
        // Oxygen-18 adds about 2 to the mass; the wider tolerance allows for the isotope's exact
        // value.
        assertEquals(48.07, m.getMass(), 0.02);
        Molecule clone = m.clone();
        assertEquals(m.getFormula(), clone.getFormula());
        // The clone is independent: the original keeps 3 atoms, and the carbon that lost its
        // oxygen gets a third hydrogen, giving ethane.
        clone.removeAtom(clone.getAtom(2));
        assertEquals(3, m.getAtomCount());
        assertEquals("C2H6", clone.getFormula());
    }

    @Test
    public void superatomContractsAndExpands() {
        // acetic acid drawn as CH3-C(=O)OH with the COOH group as an abbreviation
        Molecule m = new Molecule();
        MolAtom ch3 = atom(m, 6);
        MolAtom c = atom(m, 6);
        MolAtom o1 = atom(m, 8);
        MolAtom o2 = atom(m, 8);
        bond(m, ch3, c, 1);
        bond(m, c, o1, 2);
        bond(m, c, o2, 1);
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.add(c);
        sg.add(o1);
        sg.add(o2);
        sg.setSubscript("COOH");
        m.addSgroup(sg, true);
        // Taken before contracting; the superatom must keep the same formula.
        String formula = m.getFormula();

        // Three atoms fold into one superatom: 4 atoms become 2 (methyl plus superatom), 3 bonds
        // become 1.
        assertTrue(sg.contract(0));
        assertTrue(sg.isContracted());
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
        assertEquals(formula, m.getFormula());

        assertTrue(sg.expand(0));
        assertFalse(sg.isContracted());
        assertEquals(4, m.getAtomCount());
        assertEquals(3, m.getBondCount());
        assertEquals("C2H4O2", m.getFormula());
    }

    @Test
    public void reactionKeepsItsComponents() {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(ethanol(), RxnMolecule.REACTANTS);
        Molecule acid = new Molecule();
        MolAtom c1 = atom(acid, 6);
        MolAtom c2 = atom(acid, 6);
        bond(acid, c1, c2, 1);
        bond(acid, c2, atom(acid, 8), 2);
        bond(acid, c2, atom(acid, 8), 1);
        rxn.addComponent(acid, RxnMolecule.REACTANTS);
        Molecule water = new Molecule();
        atom(water, 8);
        rxn.addComponent(water, RxnMolecule.PRODUCTS);

        assertEquals(2, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        assertEquals(0, rxn.getAgentCount());
        assertEquals("C2H6O", rxn.getReactant(0).getFormula());
        // 3 ethanol atoms + 4 acid atoms + 1 water atom = 8; removing ethanol leaves 5.
        assertEquals(8, rxn.getAtomCount());
        rxn.removeComponent(RxnMolecule.REACTANTS, 0);
        assertEquals(1, rxn.getReactantCount());
        assertEquals(5, rxn.getAtomCount());
    }

    @Test
    public void reactionWithoutComponentsSplitsToNothing() {
        RxnMolecule rxn = new RxnMolecule();
        // An empty reaction must split without error.
        rxn.splitAllDisconnectedComponents();
        assertEquals(0, rxn.getReactantCount());
    }

    @Test
    public void propertiesAreFoundIgnoringCase() {
        Molecule m = ethanol();
        m.setProperty("ID", "X1");
        m.setProperty("id", "x2");
        // molconvert -c "ID=X1" looks the field up as "id"; an exact key wins
        assertEquals("x2", m.getProperty("id"));
        assertEquals("X1", m.getProperty("ID"));
        m.setProperty("id", null);
        // With the exact key gone, lookup falls back to "ID" regardless of case.
        assertEquals("X1", m.getProperty("id"));
        assertEquals("X1", m.getPropertyObject("Id"));
        // The remaining key keeps the case it was set with.
        assertEquals("ID", m.getPropertyKey(0));
    }

    @Test
    public void parityWithoutCoordinatesComesFromTheAtomFlags() {
        // alanine as the SMILES import leaves it: no coordinates, the parity in the atom flags
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6);
        MolAtom n = atom(m, 7);
        MolAtom me = atom(m, 6);
        MolAtom co = atom(m, 6);
        bond(m, c, me, 1);
        bond(m, c, n, 1);
        bond(m, c, co, 1);
        bond(m, co, atom(m, 8), 2);
        bond(m, co, atom(m, 8), 1);
        m.setDim(0);
        // With no coordinates (dimension 0) the parity value stored in the atom flags is what
        // getParity returns.
        c.setFlags(2, 7);
        assertEquals(2, m.getParity(0));
        // ligand order 2, 1, 3: one swap from the index order
        assertEquals(1, m.getLocalParity(0));
        // a ring center of cis/trans 1,4-dimethylcyclohexane, whose ring ligands are alike
        Molecule r = new Molecule();
        MolAtom[] ring = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            ring[i] = atom(r, 6);
        }
        for (int i = 0; i < 6; i++) {
            bond(r, ring[i], ring[(i + 1) % 6], 1);
        }
        bond(r, ring[0], atom(r, 6), 1);
        bond(r, ring[3], atom(r, 6), 1);
        r.setDim(0);
        ring[0].setFlags(1, 7);
        // Ring atom 0 has ring neighbours 1 and 5 plus the methyl; its stored parity is kept
        // although the two ring ligands are alike.
        assertEquals(1, r.getParity(0));
    }

    @Test
    public void parityClassComparesTheOrderOfTwoNumberings() {
        // ligands 3, 7, 9 (+ padding) in one molecule numbered 0, 1, 2 or 1, 0, 2 in another
        int pad = Integer.MAX_VALUE;
        assertTrue(MolAtom.isSameParityClass(3, 7, 9, pad, 0, 1, 2, pad));
        assertFalse(MolAtom.isSameParityClass(3, 7, 9, pad, 1, 0, 2, pad));
        // Both sides rank as 3, 1, 2, so the order matches.
        assertTrue(MolAtom.isSameParityClass(9, 3, 7, pad, 5, 1, 2, pad));
        // 3, 1, 2, 4 is a three-cycle of 1, 2, 3, 4: two swaps, so the parity class is the same.
        assertTrue(MolAtom.isSameParityClass(1, 2, 3, 4, 3, 1, 2, 4));
        // One swap of the first two gives the other class.
        assertFalse(MolAtom.isSameParityClass(1, 2, 3, 4, 2, 1, 3, 4));
    }
}
