package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

/**
 * The command-line output of plugins: a value line under a header, the numeric result for
 * filtering, and the structures of a plugin with several result structures.
 */
public class PluginOutputTest {

    @Test
    public void headerAndValueLine() throws Exception {
        TPSAPlugin p = new TPSAPlugin();
        p.setParameters(new Properties());
        CalculatorPluginOutput out = new CalculatorPluginOutput();
        out.setPlugin(p);
        out.setParameters(new Properties());
        Molecule aspirin = MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O");
        // runPlugin must come first, because the output object reads the plugin's results.
        Calculator.runPlugin(p, aspirin);
        assertEquals("Polar surface area", out.getHeader());
        // The free PSA plugin's value for aspirin, 63.60, shown to one decimal.
        assertEquals("63.6", out.getResult(aspirin));
        // getSpecResult is computed for the molecule passed in: 20.23 is ethanol's single OH.
        assertEquals(20.23, out.getSpecResult(MolImporter.importMol("CCO"), null), 1e-9);
    }

    @Test
    public void runChecksTheMoleculeFirst() throws Exception {
        TPSAPlugin p = new TPSAPlugin();
        p.setParameters(new Properties());
        try {
            // A carbon with five bonds is a valence error. runPlugin checks first and throws,
            // where a bare run returns false.
            Calculator.runPlugin(p, MolImporter.importMol("CC(C)(C)(C)(C)O"));
            fail("a molecule with a valence error was calculated");
        } catch (PluginException e) {
            assertEquals("Calculation result is not defined for molecules with valence errors.", e.getMessage());
        }
    }

    @Test
    public void structuresAreWrittenAndCounted() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Structures are printed to standard output, so it is captured with autoflush.
        System.setOut(new PrintStream(bytes, true));
        try {
            ResonancePlugin p = new ResonancePlugin();
            Properties params = new Properties();
            // both (symmetric) forms of acetate
            params.setProperty("symfilter", "false");
            p.setParameters(params);
            MultipleMoleculeOutput out = new MultipleMoleculeOutput();
            out.setPlugin(p);
            Properties outParams = new Properties();
            outParams.setProperty("format", "smiles");
            out.setParameters(outParams);
            Molecule acetate = MolImporter.importMol("CC(=O)[O-]");
            Calculator.runPlugin(p, acetate);
            String count = out.getResult(acetate, MultipleMoleculeOutput.TYPE_COUNT);
            assertEquals("2", count);
            // The structures go to the stream rather than into the returned string.
            assertEquals("", out.getResult(acetate, MultipleMoleculeOutput.TYPE_STRUCTURES));
            String written = bytes.toString().trim();
            assertEquals(written, 2, written.split("\n").length);
        } finally {
            // Restored in finally so later tests print normally even if an assertion fails.
            System.setOut(stdout);
        }
    }

    @Test
    public void allStructuresStringHasOneSmilesALine() throws Exception {
        ResonancePlugin p = new ResonancePlugin();
        Properties params = new Properties();
        params.setProperty("symfilter", "false");
        p.setParameters(params);
        Calculator.runPlugin(p, MolImporter.importMol("CC(=O)[O-]"));
        // The two forms give the same SMILES, joined by a newline.
        assertEquals("CC(=O)[O-]\nCC(=O)[O-]",
                p.getResultAsString("structures", 0, p.getResult("structures", 0)));
    }
}
