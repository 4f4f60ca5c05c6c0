package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

import org.junit.Test;

/**
 * The polar surface area plugin (a free plugin): Ertl's surface of known molecules, the
 * sulfur and phosphorus options, the refusals, and the major microspecies at a given pH.
 */
public class TPSAPluginTest {

    private static double psa(String smiles, Properties params) throws Exception {
        TPSAPlugin p = new TPSAPlugin();
        p.setParameters(params);
        p.checkMolecule(MolImporter.importMol(smiles));
        p.setMolecule(MolImporter.importMol(smiles));
        // run returns true only when a result was produced.
        assertTrue(p.run());
        // The psa result is a Double. getResultAsString refuses anything else.
        return (Double) p.getResult("psa", 0);
    }

    @Test
    public void polarSurfaceAreaOfAspirin() throws Exception {
        assertEquals(63.60, psa("CC(=O)Oc1ccccc1C(=O)O", new Properties()), 0.005);
    }

    @Test
    public void sulfurAndPhosphorusOnlyWhenAsked() throws Exception {
        Properties with = new Properties();
        with.setProperty("excludesulfur", "false");
        with.setProperty("excludephosphorus", "false");
        // methionine: NH2 26.02 + C=O 17.07 + OH 20.23, and 25.30 for the sulfide
        assertEquals(63.32, psa("CSCCC(N)C(=O)O", new Properties()), 0.005);
        assertEquals(88.62, psa("CSCCC(N)C(=O)O", with), 0.005);
        // phosphoric acid: three OH, one P=O, and 9.81 for the phosphorus
        assertEquals(77.76, psa("OP(O)(O)=O", new Properties()), 0.005);
        assertEquals(87.57, psa("OP(O)(O)=O", with), 0.005);
        // a nitrogen keeps its aromatic contribution when the ring's sulfur is left out
        assertEquals(12.89, psa("C1=CSC=N1", new Properties()), 0.005);
    }

    @Test
    public void resultTextAndMolecule() throws Exception {
        TPSAPlugin p = new TPSAPlugin();
        Properties params = new Properties();
        // Precision 1 turns 20.23 into 20.2 in both the text and the molecule property.
        params.setProperty("precision", "1");
        p.setParameters(params);
        p.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(p.run());
        assertEquals("20.2", p.getResultAsString("psa", 0, p.getResult("psa", 0)));
        assertEquals("20.2", p.getResultMolecule().getProperty("psa"));
        try {
            p.getResultAsString("psa", 0, "20.23");
            fail("a result that is not a Double was formatted");
        } catch (PluginException e) {
            // refused
        }
    }

    @Test
    public void refusesReactionsAndTakesTheMajorMicrospeciesAtAPH() throws Exception {
        TPSAPlugin p = new TPSAPlugin();
        try {
            // The reaction arrow is imported, and checkMolecule refuses it by message.
            p.checkMolecule(MolImporter.importMol("CCO>>CC=O"));
            fail("a reaction was accepted");
        } catch (PluginException e) {
            assertEquals("Calculation is not defined for reactions.", e.getMessage());
        }
        Properties params = new Properties();
        params.setProperty("pH", "seven");
        try {
            p.setParameters(params);
            fail("a pH that is no number was accepted");
        } catch (PluginException e) {
            // refused
        }
        // at pH 7.4 the surface is the acetate's: C=O 17.07 and O- 23.06 instead of OH 20.23
        params.setProperty("pH", "7.4");
        // 17.07 + 23.06 = 40.13 for acetate, against 37.30 for the neutral acid.
        assertEquals(40.13, psa("CC(=O)O", params), 0.005);
    }

    @Test
    public void criticalErrorGivesNoResult() throws Exception {
        TPSAPlugin p = new TPSAPlugin();
        // a carbon with five bonds passes no calculation
        p.setMolecule(MolImporter.importMol("CC(C)(C)(C)(C)O"));
        // Here run reports the error by returning false and setting the message, instead of
        // throwing.
        assertFalse(p.run());
        assertEquals("Inconsistent molecular structure.", p.getErrorMessage());
    }
}
