package com.beldetia.markush.enumeration;

import static com.beldetia.markush.MarkushStructures.addGroup;
import static com.beldetia.markush.MarkushStructures.formulas;
import static com.beldetia.markush.MarkushStructures.markush;
import static com.beldetia.markush.MarkushStructures.mol;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolFilter;
import beldetia.util.ValenceFilter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Markush enumeration with filters and library sizes: the property bounds are refused
 * without the "Markush Enumeration Plugin" licence, the library is counted and filtered behind it.
 */
public class MarkushLibraryTest {

    /**
     * This filter accepts everything, so only the licence check and ValenceFilter decide the
     * outcome.
     */
    private static final MolFilter ALL = new MolFilter() {
        @Override
        public boolean accept(Molecule mol) {
            return true;
        }
    };

    private static RgMolecule halobenzene() {
        return addGroup(markush("c1ccccc1[*] |$;;;;;;_R1$|"), 1, "Cl", "Br");
    }

    @Test
    public void anRGroupOfTwoMembersGivesTwoProducts() throws Exception {
        RgMolecule m = halobenzene();
        // The count is the product of the group sizes, here 2.
        assertEquals(BigInteger.valueOf(2), SelectionEnumerator.calculateEnumerationCount(m));
        List<Molecule> products = new ArrayList<Molecule>();
        MolEnumerator e = new MarkushEnumeratorFactory().createEnumerator(m);
        while (e.hasMoreElements()) {
            products.add(e.nextElement());
        }
        assertEquals(Arrays.asList("C6H5Br", "C6H5Cl"), formulas(products));
    }

    @Test
    public void propertyBoundsNeedTheEnumerationLicence() {
        try {
            // Merely constructing the calculator needs the licence.
            new MarkushMassCalculator(halobenzene());
            fail("mass bounds were calculated without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Markush Enumeration Plugin"));
        }
    }

    @Test
    public void filtersCutTheLibraryBehindTheEnumerationLicence() throws Exception {
        // the neopentyl carbon would get five bonds
        RgMolecule m = addGroup(markush("C[*] |$;_R1$|"), 1, "Cl", "C(C)(C)(C)C");
        try {
            // The size calculation is refused even with pass-all filters.
            FilteredLibrarySizeCalculator.calculateLibrarySize(m, ALL, ALL);
            fail("the library was enumerated without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Markush Enumeration Plugin"));
        }
        CompositeMolFilter post = new CompositeMolFilter();
        post.addFilter(ALL);
        post.addFilter(ValenceFilter.INSTANCE);
        int accepted = 0;
        // Plain enumeration runs here without the plugin licence.
        MolEnumerator e = new MarkushEnumeratorFactory().createEnumerator(m);
        while (e.hasMoreElements()) {
            // Chloromethane passes; the neopentyl member's first carbon already has four bonds, so
            // attaching it gives five and ValenceFilter rejects it.
            accepted += post.accept(e.nextElement()) ? 1 : 0;
        }
        assertEquals(1, accepted);
    }

    @Test
    public void selectionKeepsOnlyTheChosenFragments() throws Exception {
        // The map sends R-group id 1 to member indexes {1}, keeping only the second member, Br.
        RgMolecule truncated = SelectionEnumerator.createSelectionTruncatedMolecule(halobenzene(),
                Collections.singletonMap(1, new int[] {1}));
        assertEquals(BigInteger.ONE, SelectionEnumerator.calculateEnumerationCount(truncated));
        MolEnumerator e = new MarkushEnumeratorFactory().createEnumerator(truncated);
        assertEquals("C6H5Br", e.nextElement().getFormula());
    }

    private static List<String> products(MarkushEnumeratorFactory factory, Molecule m) {
        List<Molecule> list = new ArrayList<Molecule>();
        MolEnumerator e = factory.createEnumerator(m);
        while (e.hasMoreElements()) {
            list.add(e.nextElement());
        }
        return formulas(list);
    }

    /** The number of bonds between two atoms. */
    private static int distance(MolAtom from, MolAtom to) {
        // Breadth-first search: layer d holds the atoms exactly d bonds from the start.
        List<MolAtom> layer = Collections.singletonList(from);
        java.util.Set<MolAtom> seen = new java.util.HashSet<MolAtom>(layer);
        for (int d = 0; !layer.isEmpty(); d++) {
            // If from and to are the same atom, the distance is 0.
            if (layer.contains(to)) {
                return d;
            }
            List<MolAtom> next = new ArrayList<MolAtom>();
            for (MolAtom a : layer) {
                for (int i = 0; i < a.getLigandCount(); i++) {
                    if (seen.add(a.getLigand(i))) {
                        next.add(a.getLigand(i));
                    }
                }
            }
            layer = next;
        }
        // Unconnected atoms give -1.
        return -1;
    }

    @Test
    public void atomListsPositionVariationsLinkNodesAndRepeatingUnitsAreEnumerated() throws Exception {
        Molecule list = mol("CC");
        MolAtom la = new MolAtom(MolAtom.LIST);
        // A list atom of N, O or S is bonded to the second ethane carbon, giving three products.
        la.setList(new int[] {7, 8, 16});
        list.add(la);
        list.add(new MolBond(list.getAtom(1), la, 1));
        assertEquals(Arrays.asList("C2H6O", "C2H6S", "C2H7N"), products(new MarkushEnumeratorFactory(), list));
        // R-group enumeration alone keeps the list
        assertEquals(1, products(new MarkushEnumeratorFactory(MarkushEnumeratorFactory.RGROUPS), list).size());

        // chlorine on one of the first three pyridine atoms
        Molecule pv = mol("c1ccncc1.*Cl |m:6:0.1.2|");
        // Star atom 6 is attached to one of atoms 0, 1 or 2, and every choice gives the same
        // formula.
        assertEquals(Arrays.asList("C5H4ClN", "C5H4ClN", "C5H4ClN"), products(new MarkushEnumeratorFactory(), pv));
        // the positions give different structures
        MolEnumerator e = new MarkushEnumeratorFactory().createEnumerator(pv);
        // Formulas cannot tell the positions apart, so distinct N to Cl distances are counted
        // instead.
        java.util.Set<Integer> nDistances = new java.util.HashSet<Integer>();
        while (e.hasMoreElements()) {
            Molecule p = e.nextElement();
            int n = -1;
            int cl = -1;
            for (int i = 0; i < p.getAtomCount(); i++) {
                // Each product has exactly one N and one Cl, so keeping the last match is enough.
                n = p.getAtom(i).getAtno() == 7 ? i : n;
                cl = p.getAtom(i).getAtno() == 17 ? i : cl;
            }
            nDistances.add(distance(p.getAtom(n), p.getAtom(cl)));
        }
        assertEquals(3, nDistances.size());

        // a ring CH2 repeated one to three times, and a link node with its side chain
        assertEquals(Arrays.asList("C5H10", "C6H12", "C7H14"),
                products(new MarkushEnumeratorFactory(), mol("C1CCCC1 |LN:1:1.3|")));
        assertEquals(Arrays.asList("C3H6O2", "C4H6O3"),
                products(new MarkushEnumeratorFactory(), mol("CC(=O)OC |LN:1:1.2.0.3|")));

        // HO-(CH2-CH(CH3))n-Cl, n = 0..2; an open count ("n") is not enumerated
        assertEquals(Arrays.asList("C3H7ClO", "C6H13ClO", "ClHO"),
                products(new MarkushEnumeratorFactory(), mol("OCC(C)Cl |Sg:n:1,2,3:0-2:ht|")));
        // An open count gives one product, the structure itself.
        assertEquals(1, products(new MarkushEnumeratorFactory(), mol("OCCCl |Sg:n:1,2:n:ht|")).size());
    }

    @Test
    public void onlyTheSelectedRAtomsAreEnumerated() throws Exception {
        RgMolecule m = addGroup(markush("[*]c1ccc([*])cc1 |$_R1;;;;;_R2;;$|"), 1, "F", "Cl");
        addGroup(m, 2, "C", "O", "N");
        // atom 5 is the R2 atom of the root
        List<Molecule> products = new ArrayList<Molecule>();
        // The array lists the root atom indexes to expand; only R2 is expanded, so R1 stays in
        // each of the 3 products.
        MolEnumerator e = new MarkushEnumeratorFactory().createEnumerator(m, new int[] {5});
        while (e.hasMoreElements()) {
            products.add(e.nextElement());
        }
        assertEquals(3, products.size());
        for (Molecule p : products) {
            int rAtoms = 0;
            for (int i = 0; i < p.getAtomCount(); i++) {
                rAtoms += p.getAtom(i).getAtno() == MolAtom.RGROUP ? 1 : 0;
                // Products must come out with no atoms selected.
                assertFalse(p.getAtom(i).isSelected());
            }
            assertEquals(1, rAtoms);
        }
        beldetia.enumeration.ExpansionCounter counter = new beldetia.enumeration.ExpansionCounter();
        counter.setMolecule(m, new int[] {5});
        assertEquals(BigInteger.valueOf(3), counter.countExpansionsLarge());
        counter.setMolecule(m, null);
        // A null selection expands every R-atom: 2 × 3 = 6.
        assertEquals(BigInteger.valueOf(6), counter.countExpansionsLarge());
    }

    @Test
    public void productsCarryTheirMarkushCode() {
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory();
        factory.setStructureID("M7");
        factory.setEnumCodeNeeded(true);
        MolEnumerator e = factory.createEnumerator(halobenzene());
        // The code is the structure ID, then the R-group id and the 1-based member number.
        assertEquals("M7 R1:1", e.nextElement().getProperty("Markush code"));
        assertEquals("M7 R1:2", e.nextElement().getProperty("Markush code"));
        assertFalse(e.hasMoreElements());
    }

    @Test
    public void randomEnumerationGivesMembersOfTheLibrary() {
        RgMolecule m = addGroup(markush("[*]c1ccc([*])cc1 |$_R1;;;;;_R2;;$|"), 1, "F", "Cl", "Br", "I");
        addGroup(m, 2, "C", "O", "N");
        List<String> library = products(new MarkushEnumeratorFactory(), m);
        // Four members times three members gives 12 products.
        assertEquals(12, library.size());
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory();
        factory.setRandom(true);
        MolEnumerator e = factory.createEnumerator(m);
        // Random picks may repeat, so 20 picks can come from 12 products.
        e.setNumberOfRandomEnumeratesToGenerate(20);
        List<Molecule> picked = new ArrayList<Molecule>();
        while (e.hasMoreElements()) {
            picked.add(e.nextElement());
        }
        assertEquals(20, picked.size());
        // Only formulas are compared, so a pick is checked against the library by formula alone.
        assertTrue(library.containsAll(formulas(picked)));
    }

    @Test
    public void ringsTooSmallForATripleBondAreInfeasible() {
        InfeasibleRingFilter f = new InfeasibleRingFilter();
        assertTrue(f.accept(mol("c1ccccc1")));
        // A six-membered ring with a triple bond is refused; the eight-membered one at the next
        // line passes.
        assertFalse(f.accept(mol("C1CCC#CC1")));
        assertTrue(f.accept(mol("C1CCCCCC#C1")));
    }

    @Test
    public void maxBoundOfARepeatingUnitUsesTheLargestCount() {
        Molecule m = mol("OCC(C)Cl |Sg:n:1,2,3:1-20:ht|");
        // MAX replaces the 1-20 range with its upper bound, 20.
        MarkushPropertyCalculator.handleRepeatingUnits(m, MarkushPropertyCalculator.BoundType.MAX);
        assertEquals("20", ((beldetia.struc.sgroup.RepeatingUnitSgroup) m.getSgroup(0)).getSubscript());
    }
}
