package beldetia.marvin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.jep.function.Plugin;
import beldetia.license.LicenseException;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.TestStructures;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Properties;

import org.junit.Test;

/**
 * The rules of the plugin base that callers rely on: molecule checks, a standardized copy with the
 * input's atom indices mapped onto it, results, and the licence check in front of the
 * calculation, also when a Chemical Terms function calls the plugin.
 */
public class CalculatorPluginTest {

    /** Number of neighbours of each atom (all hydrogens implicit); the result of the molecule is the heavy atom count. */
    public static class DegreePlugin extends CalculatorPlugin {
        private Molecule calc;

        public String getProductName() {
            return "Degree Test Plugin";
        }

        public void setParameters(Properties params) {
        }

        @Override
        public void standardize(Molecule mol) {
            mol.implicitizeHydrogens(32767);
            super.standardize(mol);
        }

        protected void setInputMolecule(Molecule mol) {
            calc = mol;
        }

        public boolean run() {
            checkLicense();
            return true;
        }

        public Object[] getResultTypes() {
            return new Object[] {"degree", "heavyAtoms"};
        }

        @Override
        public int getResultDomain(Object type) {
            return "degree".equals(type) ? ATOM_DOMAIN : MOLECULE_DOMAIN;
        }

        @Override
        public Object getResult(Object type, int index) throws PluginException {
            if ("heavyAtoms".equals(type)) {
                return (double) calc.getAtomCount();
            }
            int i = getAtomIndex(index);
            return i < 0 ? Double.NaN : (double) calc.getAtom(i).getBondCount();
        }
    }

    /** Methanol with an explicit hydrogen on the oxygen, the hydrogen first. */
    private static Molecule methanolWithExplicitH() {
        Molecule m = new Molecule();
        MolAtom h = new MolAtom(1);
        MolAtom o = new MolAtom(8);
        MolAtom c = new MolAtom(6);
        m.add(h);
        m.add(o);
        m.add(c);
        m.add(new MolBond(h, o));
        m.add(new MolBond(o, c));
        return m;
    }

    @Test
    public void setMoleculeStandardizesACopyAndMapsInputAtoms() throws Exception {
        DegreePlugin p = new DegreePlugin();
        Molecule input = methanolWithExplicitH();
        Molecule calc = p.setMolecule(input);
        assertEquals(3, input.getAtomCount());
        assertEquals(2, calc.getAtomCount());
        assertEquals(-1, p.getAtomIndex(0));
        assertEquals(Double.NaN, (Double) p.getResult("degree", 0), 0);
        assertEquals(1.0, (Double) p.getResult("degree", 1), 0);
        assertEquals(2.0, (Double) p.getResult("heavyAtoms", 0), 0);
        assertEquals(p.getResult("degree", 2), p.getResult("degree", "2"));

        Molecule shown = p.getResultMolecule();
        assertEquals("2", shown.getProperty("heavyAtoms"));
        assertEquals("1", shown.getAtom(2).getExtraLabel());
    }

    @Test
    public void checkMoleculeRefusesEmptyAndQueryMolecules() throws Exception {
        DegreePlugin p = new DegreePlugin();
        p.checkMolecule(TestStructures.mol("CCO"));
        Molecule query = TestStructures.mol("CC");
        query.add(new MolAtom(MolAtom.ANY));
        for (Molecule bad : new Molecule[] {null, new Molecule(), query}) {
            try {
                p.checkMolecule(bad);
                fail("accepted " + bad);
            } catch (PluginException expected) {
            }
        }
        try {
            p.checkType("volume", new String[] {"degree", "heavyAtoms"});
            fail("accepted an unknown type");
        } catch (PluginException e) {
            assertEquals(PluginException.PARAMETER_ERROR, e.getErrorType());
        }
    }

    @Test
    public void runRefusesWithoutLicence() throws Exception {
        DegreePlugin p = new DegreePlugin();
        assertFalse(p.isLicensed());
        p.setMolecule(TestStructures.mol("CCO"));
        try {
            p.run();
            fail("ran without licence");
        } catch (LicenseException expected) {
        }
    }

    @Test
    public void chemicalTermsPluginFunctionMeetsTheLicenceCheck() throws Exception {
        ChemJEP jep = new ChemJEP(MolContext.class);
        jep.addFunction("heavyAtoms", new Plugin("heavyAtoms", DegreePlugin.class.getName(), null, new Properties()));
        jep.compile("heavyAtoms() > 1");
        try {
            jep.evaluate(new MolContext(TestStructures.mol("CCO")));
            fail("plugin function ran without licence");
        } catch (ParseException e) {
            boolean licence = false;
            for (Throwable t = e; t != null; t = t.getCause()) {
                licence |= t instanceof LicenseException;
            }
            assertTrue(e.toString(), licence);
        }
    }

    @Test
    public void formatsWithThePrecision() throws Exception {
        DegreePlugin p = new DegreePlugin();
        assertEquals("3.14", p.format(Math.PI));
        p.setDoublePrecision("4");
        assertEquals("3.1416", p.format(Math.PI));
        assertEquals("1\t0.5\n2\t0.25\n", p.format(new double[][] {{1, 0.5}, {2, 0.25}}, 2));
    }
}
