package beldetia.jep.function;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.CalculatorPluginTest;
import beldetia.nfunk.jep.ParseException;

import java.util.Properties;

import org.junit.Test;

/**
 * A Chemical Terms function served by a calculator plugin meets the plugin's licence check.
 */
public class PluginTest {

    @Test
    public void chemicalTermsPluginFunctionMeetsTheLicenceCheck() throws Exception {
        ChemJEP jep = new ChemJEP(MolContext.class);
        // The plugin class is given by name; DegreePlugin comes from the calculator plugin tests.
        jep.addFunction("heavyAtoms", new Plugin("heavyAtoms", CalculatorPluginTest.DegreePlugin.class.getName(), null, new Properties()));
        // Compiling succeeds; the licence is checked only when the function is evaluated.
        jep.compile("heavyAtoms() > 1");
        try {
            jep.evaluate(new MolContext(MolImporter.importMol("CCO", "smiles")));
            fail("plugin function ran without licence");
        } catch (ParseException e) {
            boolean licence = false;
            // The licence exception may sit at any depth of the cause chain, so the whole chain is
            // walked.
            for (Throwable t = e; t != null; t = t.getCause()) {
                licence |= t instanceof LicenseException;
            }
            assertTrue(e.toString(), licence);
        }
    }

    @Test
    public void cachedPluginFunctionFailsAgainOnTheSameMolecule() throws Exception {
        ChemJEP jep = new ChemJEP(MolContext.class);
        jep.addFunction("heavyAtoms", new Plugin("heavyAtoms", CalculatorPluginTest.DegreePlugin.class.getName(), null, new Properties()) {
            {
                // The instance initializer of the anonymous subclass turns on caching.
                cached = true;
            }
        });
        jep.compile("heavyAtoms()");
        MolContext context = new MolContext(MolImporter.importMol("CCO", "smiles"));
        // With caching on, the second evaluation of the same context must fail again rather than
        // yield a value.
        for (int i = 1; i <= 2; i++) {
            try {
                jep.evaluate(context);
                fail("evaluation " + i + " gave a result");
            } catch (ParseException e) {
            }
        }
    }

}
