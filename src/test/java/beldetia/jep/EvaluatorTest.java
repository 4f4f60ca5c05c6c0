package beldetia.jep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jep.context.AtomContext;
import beldetia.jep.context.MolContext;
import beldetia.jep.context.ReactionContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Test;

/**
 * Chemical Terms expressions compiled by {@link Evaluator} and evaluated on molecule, atom and
 * reaction contexts.
 */
public class EvaluatorTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    /**
     * Compiles afresh for every call, against MolContext.
     */
    private static boolean test(String expression, Molecule m) throws Exception {
        return new Evaluator().compile(expression, MolContext.class).evaluate_boolean(new MolContext(m));
    }

    @Test
    public void evaluatesConditionsOnMolecules() throws Exception {
        Molecule aspirin = mol("CC(=O)Oc1ccccc1C(=O)O");
        Molecule acetate = mol("CC(=O)[O-]");
        assertTrue(test("mass() > 100", aspirin));
        assertFalse(test("mass() > 100", acetate));
        // charge(i) takes a zero-based atom index: in CC(=O)[O-], atom 3 is the charged oxygen and
        // atom 0 the methyl carbon.
        assertTrue(test("charge(3) < 0", acetate));
        assertFalse(test("charge(0) < 0", acetate));
        assertTrue(test("charge() == -1 && atomCount(\"O\") == 2", acetate));
        assertTrue(test("ringCount() == 1 || fragmentCount() > 1", aspirin));
        // atomCount() counts implicit hydrogens too: aspirin C9H8O4 gives 9 + 8 + 4 = 21.
        assertFalse(test("!(atomCount() == 21)", aspirin));
        // The words and, or and not work as operators, but "and" inside a string literal stays
        // text.
        assertTrue(test("charge(3) < 0 and not (mass() > 100 or formula() == \"C2H3O2 and\")", acetate));
    }

    @Test
    public void givesNumbersStringsAndArrays() throws Exception {
        Evaluator ev = new Evaluator();
        MolContext ctx = new MolContext(mol("CCO"));
        // mass() is the average mass and exactMass() the monoisotopic one.
        assertEquals(46.07, ev.compile("mass()").evaluate_double(ctx), 0.01);
        assertEquals(46.042, ev.compile("exactMass()").evaluate_double(ctx), 0.001);
        assertEquals("C2H6O", ev.compile("formula()").evaluate(ctx));
        // bondCount() of CCO is 2, so the expression gives 2 * 46.07 + 2 - 1 = 93.14.
        assertEquals(2 * 46.07 + 1, ev.compile("2 * mass() + bondCount() - 1").evaluate_double(ctx), 0.02);
        // The three implicit hydrogens on the first carbon.
        assertEquals(3, ev.compile("hCount(0)").evaluate_double(ctx), 0);
        // atno(2) is oxygen's atomic number, read as a one-element array.
        assertArrayEquals(new double[] {8}, ev.compile("atno(2)").evaluate_doubles(ctx), 0);
        ctx.getMolecule().setProperty("ACTIVITY", "7.5");
        ctx.getMolecule().setProperty("NAME", "ethanol");
        // field() reads a molecule property; the stored string "7.5" compares numerically with 7.
        assertTrue(ev.compile("field(\"ACTIVITY\") > 7 && field(\"NAME\") == \"ethanol\"").evaluate_boolean(ctx));
    }

    @Test
    public void atomCountCountsFormulaAtomsBySymbolOrAtomicNumber() throws Exception {
        Evaluator ev = new Evaluator();
        MolContext aspirin = new MolContext(mol("CC(=O)Oc1ccccc1C(=O)O"));
        assertEquals(21, ev.compile("atomCount()").evaluate_double(aspirin), 0);
        // Without parentheses the name compiles to the same call.
        assertEquals(21, ev.compile("atomCount").evaluate_double(aspirin), 0);
        assertEquals(8, ev.compile("atomCount(\"H\")").evaluate_double(aspirin), 0);
        // A digit string is taken as an atomic number: "8" counts aspirin's four oxygens.
        assertEquals(4, ev.compile("atomCount(\"8\")").evaluate_double(aspirin), 0);
        try {
            ev.compile("atomCount(\"Xx\")").evaluate(aspirin);
            fail("unknown element");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown element"));
        }
    }

    @Test
    public void pluginFunctionsRefuseWithTheirProductWithoutALicence() throws Exception {
        Evaluator ev = new Evaluator();
        MolContext aspirin = new MolContext(mol("CC(=O)Oc1ccccc1C(=O)O"));
        // Each pair is a function and the product name its refusal message must contain.
        String[][] refused = {{"pKa(12)", "Protonation Plugin Group"}, {"majorMicrospecies(\"7.4\")", "Protonation Plugin Group"},
            {"partialCharge(0)", "Charge Plugin Group"}, {"polarizability()", "Charge Plugin Group"},
            {"tautomerCount()", "Isomers Plugin Group"}, {"stereoisomerCount()", "Isomers Plugin Group"},
            {"donorCount()", "HBDA Plugin"}, {"acceptorCount()", "HBDA Plugin"},
            {"volume()", "Geometry Plugin Group"}, {"molecularSurfaceArea()", "Geometry Plugin Group"},
            {"rotatableBondCount()", "Geometry Plugin Group"}, {"aromaticRingCount()", "Geometry Plugin Group"},
            {"conformers(0)", "Conformation Plugin Group"}, {"logP()", "Partitioning Plugin Group"},
            {"refractivity()", "Refractivity Plugin"}, {"solubility()", "Solubility Plugin"},
            {"markushEnumerations(1)", "Markush Enumeration Plugin"}};
        for (String[] r : refused) {
            try {
                ev.compile(r[0]).evaluate(aspirin);
                fail("ran without a licence: " + r[0]);
            } catch (ParseException e) {
                assertTrue(r[0] + ": " + e.getMessage(), e.getMessage().contains("Product name: " + r[1]));
            }
        }
        // the free plugins run
        assertEquals(63.6, ev.compile("topologicalPolarSurfaceArea()").evaluate_double(aspirin), 0.01);
        // The formula argument is measured, not the context molecule: C6H12O6 gives 180.156.
        assertEquals(180.156, ev.compile("elementalAnalysis(\"C6H12O6\", \"mass\")").evaluate_double(aspirin), 0.01);
        // Atom 7 of aspirin is a carbon, yet the result is 7, so the argument of molAtom is taken
        // as an atomic number, not an index.
        assertEquals(7, ev.compile("atno(molAtom(7))").evaluate_double(aspirin), 0);
    }

    @Test
    public void atomContextSuppliesTheAtom() throws Exception {
        // In an AtomContext, charge() without arguments reads the context's current atom.
        ChemJEP jep = new Evaluator().compile("charge()", AtomContext.class);
        AtomContext ctx = new AtomContext();
        ctx.setMolecule(mol("C[N+](C)(C)C"));
        // Atom 1 is the N+ and atom 0 a neutral methyl carbon.
        ctx.setAtom(1);
        assertEquals(1, jep.evaluate_double(ctx), 0);
        ctx.setAtom(0);
        assertEquals(0, jep.evaluate_double(ctx), 0);
    }

    @Test
    public void reactionContextFunctions() throws Exception {
        RxnMolecule rxn = (RxnMolecule) mol("[CH3:1][C:2](=[O:3])[OH:4]>>[CH3:1][C:2](=[O:3])[O-:4]");
        // patom and ratom take atom map numbers: map 4 is the OH oxygen that becomes O- in the
        // product.
        ChemJEP jep = new Evaluator().compile("charge(patom(4)) < charge(ratom(4)) && mass(reactant(0)) > mass(product(0))",
                ReactionContext.class);
        assertTrue(jep.evaluate_boolean(new ReactionContext(rxn)));
        // The reaction has only product(0); this compiles, and the call fails when evaluated,
        // naming product(1) in the message.
        ChemJEP missing = new Evaluator().compile("mass(product(1))", ReactionContext.class);
        try {
            missing.evaluate(new ReactionContext(rxn));
            fail("product(1) of a one-product reaction");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("product(1)"));
        }
    }

    @Test
    public void undecidedWithoutMolecule() throws Exception {
        ChemJEP jep = new Evaluator().compile("mass() > 100");
        // With no molecule a molecule function is UNDECIDED; a decided operand settles && and ||,
        // while negation leaves UNDECIDED.
        assertEquals(ChemJEP.UNDECIDED, ChemJEP.getLogicalValue(jep.evaluate(new MolContext())));
        Evaluator ev = new Evaluator();
        assertEquals(ChemJEP.FALSE, ChemJEP.getLogicalValue(ev.compile("1 > 2 && mass() > 100").evaluate(new MolContext())));
        assertEquals(ChemJEP.TRUE, ChemJEP.getLogicalValue(ev.compile("1 < 2 || mass() > 100").evaluate(new MolContext())));
        assertEquals(ChemJEP.UNDECIDED, ChemJEP.getLogicalValue(ev.compile("!(mass() > 100)").evaluate(new MolContext())));
        try {
            // evaluate_boolean throws on an undecided result rather than returning a value.
            jep.evaluate_boolean(new MolContext());
            fail("no molecule: undecided");
        } catch (ParseException e) {
            assertTrue(e.getMessage().contains("Undecided"));
        }
    }

    @Test
    public void rejectsBadExpressions() throws Exception {
        Evaluator ev = new Evaluator();
        // Unbalanced parentheses, the empty string and unknown functions are all refused by
        // compile.
        for (String bad : new String[] {"mass( > 1", "", "noSuchFunction(1) > 2", "charge(1, 2, 3, 4"}) {
            try {
                ev.compile(bad, MolContext.class);
                fail("compiled: " + bad);
            } catch (ParseException expected) {
            }
        }
        try {
            // The atom index is checked at evaluation: CCO has only atoms 0 to 2.
            ev.compile("charge(7)").evaluate(new MolContext(mol("CCO")));
            fail("atom 7 of a 3-atom molecule");
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("out of range"));
        }
    }

    @Test
    public void userDefinedIdentifiers() throws Exception {
        File f = File.createTempFile("chemterms", ".properties");
        f.deleteOnExit();
        try (Writer w = new FileWriter(f)) {
            // A number value becomes a symbol, and a structure string becomes a functional group.
            w.write("heavy = 150\ncarboxyl = C(=O)[OH]\n");
        }
        Evaluator ev = new Evaluator(f);
        assertEquals("150", ev.getSymbolTable().get("heavy"));
        assertEquals("C(=O)[OH]", ev.getFunctionalGroupDisplayMolTable().get("carboxyl"));
        // heavy stands for 150, and aspirin's mass is about 180.16.
        assertTrue(ev.compile("mass() > heavy").evaluate_boolean(new MolContext(mol("CC(=O)Oc1ccccc1C(=O)O"))));
    }
}
