package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.training.logp.LogDPredictor;
import beldetia.formats.MolImporter;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

import org.junit.Test;

/**
 * The pKa, major microspecies and logD plugins and the Chemical Terms functions on them: each
 * refuses to run without its licence; logD, the calculation behind "Partitioning Plugin Group",
 * is tried through its predictor.
 */
public class PKaPluginTest {

    private static void assertRefused(CalculatorPlugin p, String product) throws Exception {
        // Every plugin gets the same small molecule, so the licence check is the only thing that
        // differs.
        p.setMolecule(MolImporter.importMol("NCC(=O)O"));
        try {
            p.run();
            fail(p.getClass().getSimpleName() + " ran without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(product));
        }
    }

    @Test
    public void pluginsRefuseWithoutLicence() throws Exception {
        assertRefused(new pKaPlugin(), "Protonation Plugin Group");
        assertRefused(new MajorMicrospeciesPlugin(), "Protonation Plugin Group");
        assertRefused(new logDPlugin(), "Partitioning Plugin Group");
    }

    @Test
    public void chemicalTermsFunctionsShowTheRefusal() throws Exception {
        MolContext ctx = new MolContext(MolImporter.importMol("CC(=O)O"));
        // logP() is behind the same Partitioning Plugin Group licence as logD.
        for (String expression : new String[] {"logP()", "logD(\"7.4\")"}) {
            try {
                new Evaluator().compile(expression).evaluate(ctx);
                fail(expression + " evaluated without a licence");
            } catch (Exception e) {
                assertTrue(String.valueOf(e), String.valueOf(e).contains("Partitioning Plugin Group"));
            }
        }
        beldetia.jep.function.Plugin pKa = new beldetia.jep.function.Plugin("pKa",
                "beldetia.marvin.calculations.pKaPlugin", null, new Properties());
        // With one parameter the function takes its molecule from the stack.
        pKa.setCurNumberOfParameters(1);
        java.util.Stack<Object> stack = new java.util.Stack<>();
        stack.push(MolImporter.importMol("CC(=O)O"));
        try {
            pKa.run(stack);
            fail("pKa() evaluated without a licence");
        } catch (beldetia.nfunk.jep.ParseException e) {
            assertTrue(e.getCause() instanceof LicenseException);
            assertTrue(e.getMessage().contains("Protonation Plugin Group"));
        }
    }

    @Test
    public void parameters() throws Exception {
        pKaPlugin p = new pKaPlugin();
        Properties params = new Properties();
        params.setProperty("type", "acidic,msdistr");
        params.setProperty("lower", "2");
        params.setProperty("upper", "12");
        params.setProperty("step", "0.5");
        p.setParameters(params);
        assertTrue(p.isMsCalc());
        // From 2 to 12 in steps of 0.5: (12 - 2) / 0.5 + 1 = 21 pH values.
        assertEquals(21, p.getpHs().length);
        assertEquals(1, p.getResultDomain("acidic"));
        // Each bad value is tried on a fresh plugin by itself, so one refusal cannot mask another.
        for (String[] bad : new String[][] {{"type", "acidity"}, {"step", "0"}, {"pH", "neutral"}, {"model", "huge"}}) {
            Properties b = new Properties();
            b.setProperty(bad[0], bad[1]);
            try {
                new pKaPlugin().setParameters(b);
                fail(bad[0] + "=" + bad[1] + " was accepted");
            } catch (PluginException e) {
                assertEquals(PluginException.PARAMETER_ERROR, e.getErrorType());
            }
        }
    }

    @Test
    public void logDOfAnAcidFallsWithPh() throws Exception {
        LogDPredictor d = new LogDPredictor();
        // Limits 1 and 7.4 with step 6.4 give exactly two pH values. At pH 1 the acid is neutral,
        // so logD[0] stands for logP.
        d.setpHLowerLimit(1);
        d.setpHUpperLimit(7.4);
        d.setpHStepSize(6.4);
        Molecule ibuprofen = MolImporter.importMol("CC(C)Cc1ccc(cc1)C(C)C(O)=O");
        double[] logD = d.predict(ibuprofen);
        assertEquals(2, logD.length);
        double logP = logD[0];
        assertTrue(logP > 2);
        // pH 7.4 is 2.6 units above the acid's pKa (4.76): logD is about logP - 2.6
        assertEquals(logP - 2.64, logD[1], 0.05);
        // an amine (pKa 10.7) is neutral at pH 12.5 and nearly all protonated at 7.4
        Molecule amine = MolImporter.importMol("CCCCCCN");
        // predict keeps the amine as the current molecule for the fixed-pH calls below.
        d.predict(amine);
        // 10.7 - 7.4 = 3.3 units of protonation at pH 7.4, hence more than 3.
        assertTrue(d.calclogDatFixpH(12.5) - d.calclogDatFixpH(7.4) > 3);
        // A chloride concentration with no Na/K counter ions is an invalid combination.
        d.setNaKIonConcentration(0);
        d.setCloridIonConcentration(0.3);
        assertTrue(!d.isValidElectrolyteConcentrations());
    }
}
