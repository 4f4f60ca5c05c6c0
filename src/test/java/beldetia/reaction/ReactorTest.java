package beldetia.reaction;

import static beldetia.reaction.TestStructures.formulas;
import static beldetia.reaction.TestStructures.mol;
import static beldetia.reaction.TestStructures.performer;
import static beldetia.reaction.TestStructures.productOptions;
import static beldetia.reaction.TestStructures.rxn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The reactor: the licence refusal of its start, and behind it the transformation of reactants
 * by mapped reaction rules (the substructure search is stood in for by a plain searcher).
 */
public class ReactorTest {

    /**
     * O:3 has no partner on the product side, so the hydroxy O is dropped; C:1, O:2 and N:4 carry
     * over.
     */
    private static final String AMIDE = "[C:1](=[O:2])[O:3].[N:4]>>[C:1](=[O:2])[N:4]";
    private static final String ESTER_HYDROLYSIS = "[C:1](=[O:2])[O:3][C:4]>>[C:1](=[O:2])O.[O:3][C:4]";

    private static Reaction reaction(String smiles) throws ReactionException {
        Reaction r = new Reaction();
        r.setReaction(rxn(smiles), false);
        return r;
    }

    /**
     * Drains the enumerator; react() returning null marks the end.
     */
    private static List<Molecule[]> all(ReactionResultEnumerator e) throws ReactionException {
        List<Molecule[]> list = new ArrayList<Molecule[]>();
        Molecule[] r;
        while ((r = e.react()) != null) {
            list.add(r);
        }
        return list;
    }

    @Test
    public void reactRefusesWithoutReactorLicence() throws Exception {
        // Goes through the Reactor front end; the remaining tests build a ReactionPerformer
        // through TestStructures.performer instead.
        Reactor reactor = new Reactor();
        reactor.setReaction(rxn(AMIDE));
        reactor.setReactants(new Molecule[] {mol("CC(=O)O"), mol("CN")});
        try {
            reactor.react();
            fail("react() ran without a Reactor licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage() != null);
        }
    }

    @Test
    public void amideFormationFromAcidAndAmine() throws Exception {
        ReactionPerformer p = performer(reaction(AMIDE), productOptions());
        p.setReactants(new Molecule[] {mol("CC(=O)O"), mol("CN")});
        List<Molecule[]> results = all(p);
        assertEquals(1, results.size());
        // Acetic acid C2H4O2 plus methylamine CH5N, minus H2O, gives C3H7NO.
        assertEquals(Arrays.asList("C3H7NO"), formulas(results.get(0)));
        // the product atoms come from the reactants: the amide N is atom 1 of reactant 2
        Map<MolAtom, AtomIdentifier> map = p.getReactionMap();
        Molecule amide = results.get(0)[0];
        boolean nFound = false;
        for (int i = 0; i < amide.getAtomCount(); i++) {
            if (amide.getAtom(i).getAtno() == 7) {
                // Indices are 0-based: reactant 1 is "CN", and its atom 1 is the N.
                assertEquals(new AtomIdentifier(1, 1), map.get(amide.getAtom(i)));
                nFound = true;
            }
        }
        assertTrue(nFound);
    }

    @Test
    public void esterHydrolysisGivesAcidAndAlcohol() throws Exception {
        ReactionPerformer p = performer(reaction(ESTER_HYDROLYSIS), productOptions());
        p.setReactant(mol("CCOC(C)=O"));
        List<Molecule[]> results = all(p);
        assertEquals(1, results.size());
        // Ethyl acetate C4H8O2 plus H2O gives C2H4O2 plus C2H6O, in the order of the rule's
        // product side.
        assertEquals(Arrays.asList("C2H4O2", "C2H6O"), formulas(results.get(0)));
    }

    @Test
    public void everyHitGivesAProductSetAndSingleKeepsTheFirst() throws Exception {
        ReactionPerformer p = performer(reaction(ESTER_HYDROLYSIS), productOptions());
        // a diester: two ester groups, each can be hydrolysed
        p.setReactant(mol("COC(=O)CC(=O)OCC"));
        List<Molecule[]> results = all(p);
        // Each carbonyl C has exactly one single-bonded O, so each ester gives one hit. That makes
        // two product sets.
        assertEquals(2, results.size());
        List<String> alcohols = new ArrayList<String>();
        for (Molecule[] r : results) {
            alcohols.add(formulas(r).get(1));
        }
        // Compared as a set because the test does not fix the hit order.
        assertEquals(new HashSet<String>(Arrays.asList("CH4O", "C2H6O")), new HashSet<String>(alcohols));

        ReactorOptions single = productOptions();
        single.setSingle(true);
        p = performer(reaction(ESTER_HYDROLYSIS), single);
        p.setReactant(mol("COC(=O)CC(=O)OCC"));
        // With single set, only the first product set is returned.
        assertEquals(1, all(p).size());
    }

    @Test
    public void noHitNoProducts() throws Exception {
        ReactionPerformer p = performer(reaction(AMIDE), productOptions());
        p.setReactants(new Molecule[] {mol("CCO"), mol("CN")});
        // Ethanol has no carboxyl group, so the first react() already returns null.
        assertNull(p.react());
    }

    @Test
    public void wrongReactantCountIsRejected() throws Exception {
        ReactionPerformer p = performer(reaction(AMIDE), productOptions());
        try {
            p.setReactant(mol("CC(=O)O"));
            fail();
        } catch (ReactionException e) {
            // The message names the expected reactant count of the rule.
            assertTrue(e.getMessage().contains("2"));
        }
    }

    @Test
    public void reactionOutputHoldsReactantsAndProducts() throws Exception {
        ReactorOptions o = productOptions();
        o.setResultType(Reactor.REACTION_OUTPUT);
        ReactionPerformer p = performer(reaction(AMIDE), o);
        p.setReactants(new Molecule[] {mol("CC(=O)O"), mol("CN")});
        Molecule[] r = p.react();
        // REACTION_OUTPUT returns one molecule holding the whole reaction instead of the separate
        // products.
        assertEquals(1, r.length);
        RxnMolecule out = RxnMolecule.getReaction(r[0]);
        assertEquals(2, out.getReactantCount());
        assertEquals(1, out.getProductCount());
        assertEquals(Arrays.asList("C3H7NO"), formulas(out.getProducts()));
        // mapping the output: the schema-matched atoms get the same numbers on both sides
        ReactorUtil.mapReaction(p.getReactionMap(), out.getReactants(), out.getProducts(),
                Reactor.MAPPING_STYLE_MATCHING);
        int mapped = 0;
        for (int i = 0; i < out.getProduct(0).getAtomCount(); i++) {
            if (out.getProduct(0).getAtom(i).getAtomMap() > 0) {
                mapped++;
            }
        }
        // Of the five product atoms, only C:1, O:2 and N:4 come from the rule; the two methyl
        // carbons stay unmapped.
        assertEquals(3, mapped);
    }

    @Test
    public void reverseModeRunsTheReactionBackwards() throws Exception {
        ReactorOptions o = productOptions();
        o.setReverse(true);
        ReactionPerformer p = performer(reaction(AMIDE), o);
        p.setReactant(mol("CC(=O)NC"));
        Molecule[] r = p.react();
        // The rule runs from its product side, so the amide splits back into C2H4O2 and CH5N.
        assertEquals(Arrays.asList("C2H4O2", "CH5N"), formulas(r));
    }

    @Test
    public void changedAtomsAreTheReactionCenter() throws Exception {
        ReactionPerformer p = performer(reaction(AMIDE), productOptions());
        Molecule[] reactants = {mol("CC(=O)O"), mol("CN")};
        p.setReactants(reactants);
        Molecule[] products = p.react();
        List<AtomIdentifier> changed = ReactorUtil.collectChangedProductAtoms(p.getReactionMap(), reactants, products);
        // the carbonyl C and the N form the new bond
        assertEquals(2, changed.size());
        List<AtomIdentifier> ratoms = ReactorUtil.collectChangedReactantAtoms(p.getReactionMap(), reactants, products,
                changed);
        // carbonyl C of the acid, the hydroxy O it lost, the amine N
        assertEquals(Arrays.asList(new AtomIdentifier(0, 1), new AtomIdentifier(0, 3), new AtomIdentifier(1, 1)),
                ratoms);
    }

    @Test
    public void transformModeChangesTheMoleculeInPlace() throws Exception {
        ReactionPerformer p = performer(reaction("[N+:1](=[O:2])[O-:3]>>[N:1](=[O:2])=[O:3]"), productOptions());
        p.setTransform(true);
        HashSet<MolAtom> changed = new HashSet<MolAtom>();
        p.setChangedAtomSet(changed);
        Molecule m = mol("C[N+](=O)[O-]");
        p.setReactant(m);
        // In transform mode the product is the reactant instance itself, modified in place. Atom 1
        // is the N and atom 3 the former O-.
        assertTrue(p.react()[0] == m);
        assertEquals(0, m.getAtom(1).getCharge());
        assertEquals(0, m.getAtom(3).getCharge());
        assertEquals(2, m.getAtom(1).getBondTo(m.getAtom(3)).getType());
        // The N and O:3 change charge and bond order; O:2 is untouched.
        assertEquals(2, changed.size());
        // After the one transformation, the enumeration is exhausted.
        assertNull(p.react());
    }

    @Test
    public void productIdentifiersNameReactionAndReactants() throws Exception {
        ReactorOptions o = productOptions();
        o.setReactionIDProp("Synthesis Code");
        o.setReactantIDProps(new String[] {"Synthesis Code"});
        o.setProductIDProps(new String[] {"Synthesis Code"});
        Reaction r = reaction(ESTER_HYDROLYSIS);
        r.setID("R1");
        ReactionPerformer p = performer(r, o);
        Molecule ester = mol("CCOC(C)=O");
        ester.setProperty("Synthesis Code", "S");
        p.setReactant(ester);
        Molecule[] products = p.react();
        // The product ID is the reaction ID followed by the reactant IDs in parentheses.
        assertEquals("R1(S)", products[0].getProperty("Synthesis Code"));
    }

    @Test
    public void combinatorialAndSequentialReactantSets() throws Exception {
        List<Molecule> acids = Arrays.asList(mol("CC(=O)O"), mol("CCC(=O)O"));
        List<Molecule> amines = Arrays.asList(mol("CN"), mol("CCN"));
        ReactionPerformer p = performer(reaction(AMIDE), productOptions());

        ReactantSetEnumeration comb = new CombinatorialModeReactantSetEnumerator(new MoleculeIterator[] {
            MoleculeIteratorFactory.createMoleculeIterator(acids),
            MoleculeIteratorFactory.createMoleculeIterator(amines)}, false);
        // 2 x 2 = 4 pairs, with the second source varying fastest: acetic acid with methylamine
        // and ethylamine, then propionic acid with both.
        assertEquals(Arrays.asList("C3H7NO", "C4H9NO", "C4H9NO", "C5H11NO"), productsOf(comb, p));

        ReactantSetEnumeration seq = new SequentialModeReactantSetEnumerator(new MoleculeIterator[] {
            MoleculeIteratorFactory.createMoleculeIterator(acids),
            MoleculeIteratorFactory.createMoleculeIterator(amines)}, false);
        // Pairs the i-th acid with the i-th amine only: C2 with C1, then C3 with C2.
        assertEquals(Arrays.asList("C3H7NO", "C5H11NO"), productsOf(seq, p));
    }

    @Test
    public void combinatorialSetsOfAnEmptySourceAreNone() throws Exception {
        ReactantSetEnumeration comb = new CombinatorialModeReactantSetEnumerator(new MoleculeIterator[] {
            MoleculeIteratorFactory.createMoleculeIterator(Arrays.asList(mol("CC(=O)O"))),
            MoleculeIteratorFactory.createMoleculeIterator(new ArrayList<Molecule>())}, false);
        // One empty source leaves no combination at all.
        assertFalse(comb.hasNext());
    }

    private static List<String> productsOf(ReactantSetEnumeration sets, ReactionPerformer p) throws Exception {
        List<String> f = new ArrayList<String>();
        while (sets.hasNext()) {
            p.setReactants(ReactionUtil.cloneMoleculeArray(sets.next()));
            for (Molecule[] r : all(p)) {
                f.addAll(formulas(r));
            }
        }
        return f;
    }

    @Test
    public void ratioRepeatsTheReactionOnTheCore() throws Exception {
        ReactorOptions o = productOptions();
        // Ratio {1, 2} uses the amine twice on one acid: C3H4O4 plus 2 CH5N, minus 2 H2O, gives
        // C5H10N2O2.
        o.setRatio(new int[] {1, 2});
        ReactantRatioHandlerEnumerator e = new ReactantRatioHandlerEnumerator(performer(reaction(AMIDE), o));
        e.setOptions(o);
        // a diacid with two equivalent ends gives the diamide
        e.setReactants(new Molecule[] {mol("OC(=O)CC(=O)O"), mol("CN")});
        List<Molecule[]> results = all(e);
        // The two equivalent acid ends may give more than one identical result, so only the
        // count's lower bound is fixed.
        assertTrue(results.size() >= 1);
        for (Molecule[] r : results) {
            assertEquals(Arrays.asList("C5H10N2O2"), formulas(r));
        }
    }

    @Test
    public void fusedOutputPutsAllProductSetsIntoOneReaction() throws Exception {
        ReactorOptions o = productOptions();
        FusedReactionEnumerator e = new FusedReactionEnumerator(performer(reaction(ESTER_HYDROLYSIS), o));
        e.setOptions(o);
        e.setReactants(new Molecule[] {mol("COC(=O)CC(=O)OCC")});
        Molecule[] r = e.react();
        RxnMolecule rxn = RxnMolecule.getReaction(r[0]);
        assertEquals(1, rxn.getReactantCount());
        // Two hits with two products each give four products in one reaction.
        assertEquals(4, rxn.getProductCount());
        // Everything comes out in the first call.
        assertNull(e.react());
    }

    @Test
    public void tolerancesAndRuleStrings() throws Exception {
        // Whitespace-separated numbers; a blank string gives null, not an empty array.
        assertArrayEquals(new double[] {0.1, 0.2, 1e-7}, Reaction.getTolerances("0.1 0.2 0.0000001"), 0);
        assertNull(Reaction.getTolerances(" "));
        Reaction r = reaction(AMIDE);
        r.setSelectivityRule("a; -b", null);
        // Rules are split at ";" and the surrounding spaces are dropped.
        assertArrayEquals(new String[] {"a", "-b"}, r.getSelectivityRules());
        // With no tolerances set, every component gets the default.
        assertEquals(Reactor.DEF_TOLERANCE, r.getTolerance(1), 0);
    }

    @Test
    public void repeatedMapNumbersAreRejected() {
        try {
            // Map number 1 appears twice on the reactant side.
            new Reaction().setReaction(rxn("[C:1][C:1]>>[C:1]"), false);
            fail();
        } catch (ReactionException e) {
            assertTrue(e.getMessage().contains("more than once"));
        }
    }

    @Test
    public void ignoredReactivityRuleDoesNotFilter() throws Exception {
        Reaction r = reaction(AMIDE);
        // The neutral amine N does not satisfy this rule, so a product shows that the rule was
        // skipped.
        r.setReactivityRule("charge(ratom(4)) > 0");
        ReactorOptions o = productOptions();
        o.setIgnoreRules(Reactor.IGNORE_REACTIVITY);
        ReactionPerformer p = performer(r, o);
        p.setReactants(new Molecule[] {mol("CC(=O)O"), mol("CN")});
        assertEquals(Arrays.asList("C3H7NO"), formulas(p.react()));
    }

    @Test
    public void reactorCopiesCarryTheReaction() throws Exception {
        Reactor reactor = new Reactor();
        reactor.setReaction(rxn(AMIDE), "R7");
        // The copy keeps the reaction ID and the component counts.
        Reactor copy = reactor.newInstance();
        assertEquals("R7", copy.getReactionID());
        assertEquals(2, copy.getReactantCount());
        assertEquals(1, copy.getProductCount());
    }

    @Test
    public void reactantPropertiesAreCopiedToTheProducts() throws Exception {
        ReactorOptions o = productOptions();
        // Per reactant: the property names to read, and the names they get on the product.
        o.setCopyReactantProperties(new String[][] {{"name"}, {"name"}}, new String[][] {{"acid"}, {"amine"}});
        java.util.Map<String, String> patterns = new java.util.HashMap<String, String>();
        // r1 and r2 name the reactants by position, starting at 1.
        patterns.put("label", "#{r1.name}+#{r2.name}");
        o.setPatternBasedProperties(patterns);
        ReactionPerformer p = performer(reaction(AMIDE), o);
        Molecule acid = mol("CC(=O)O");
        acid.setProperty("name", "acetic acid");
        Molecule amine = mol("CN");
        amine.setProperty("name", "methylamine");
        p.setReactants(new Molecule[] {acid, amine});
        Molecule amide = p.react()[0];
        assertEquals("acetic acid", amide.getProperty("acid"));
        assertEquals("methylamine", amide.getProperty("amine"));
        assertEquals("acetic acid+methylamine", amide.getProperty("label"));
    }
}
