package beldetia.util.expression.function;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

import org.junit.Test;

/** Plugin calls of the expression functions. */
public class PluginTest {

    /** Records the pH the plugin is set to when the call reaches it, and stops there. */
    static class Recording extends MajorMicrospeciesPlugin {
        double seenpH;

        @Override
        public void checkMolecule(Molecule mol) throws PluginException {
            seenpH = getpH();
            throw new PluginException("recorded");
        }
    }

    @Test
    public void pHIsKeptWhenTheResultTypeComesAfterIt() throws Exception {
        Recording plugin = new Recording();
        Stack<Object> s = new Stack<>();
        s.push(plugin);
        s.push(MolImporter.importMol("CC(O)=O"));
        s.push("majorms");
        s.push("2.5");
        Plugin f = new Plugin();
        f.setCurNumberOfParameters(4);
        try {
            f.run(s);
        } catch (ParseException expected) {
        }
        assertEquals(2.5, plugin.seenpH, 0);
    }
}
