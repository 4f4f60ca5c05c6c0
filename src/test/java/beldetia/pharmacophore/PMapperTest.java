package beldetia.pharmacophore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.expression.DynamicContext;
import beldetia.util.expression.MolEvaluator;
import beldetia.util.expression.MultipleExpression;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** pmapper as a user runs it (refused without a licence), and the atom-set expressions behind it. */
public class PMapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An atom set takes its expression from the attribute or from the element text. The "&" signs
     * are escaped in the XML.
     */
    private static final String CONFIG = "<PharmacophoreDefinition>"
        + "<MolConstant ID=\"water\" Structure=\"O\"/>"
        + "<Pharmacophores>"
        + "<AtomSet ID=\"acceptor\" Symbol=\"a\" Expression=\"atno() == 8 || atno() == 7\"/>"
        + "<AtomSet ID=\"donor\" Symbol=\"d\">(atno() == 8 || atno() == 7) &amp;&amp; hCount() &gt; 0</AtomSet>"
        + "<AtomSet ID=\"cation\" Symbol=\"p\" Expression=\"charge() &gt; 0\"/>"
        + "</Pharmacophores></PharmacophoreDefinition>";

    @Test
    public void pmapperIsRefusedWithoutLicence() throws Exception {
        File config = tmp.newFile("p.xml");
        Files.writeString(config.toPath(), CONFIG);
        File in = tmp.newFile("in.smi");
        Files.writeString(in.toPath(), "OCC(=O)N\n");
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Refusal is reported on stderr, so stderr is captured. It is restored in finally so that
        // later tests keep their stream.
        System.setErr(new PrintStream(buf, true));
        try {
            PMapper.main(new String[] {"-c", config.getPath(), in.getPath()});
        } finally {
            System.setErr(err);
        }
        assertTrue(buf.toString(), buf.toString().contains("Pharmacophore Recognition"));
    }

    @Test
    public void atomSetsAreTheAtomsTheirExpressionHoldsFor() throws Exception {
        Element def = new SAXReader().read(new StringReader(CONFIG)).getRootElement();
        MolEvaluator me = new MolEvaluator();
        me.setConfig(def, null);
        me.setFunctions();
        // The MolConstant becomes a static variable holding one water atom.
        assertEquals(1, ((beldetia.struc.Molecule) me.getStaticContext().getVariable("water")).getAtomCount());
        MultipleExpression ex = new MultipleExpression(me.getStaticContext());
        ex.setDynamicContext(new DynamicContext());
        ex.compile((Element) def.selectSingleNode("Pharmacophores"));
        // O1 C2 C3 (=O4) N5, and a charged ammonium
        ex.getDynamicContext().setInputMolecule(MolImporter.importMol("OCC(=O)N.[NH4+]"));
        Map<String, BitSet> r = ex.evaluate();
        // Indices are 0-based: the two oxygens 0 and 3, the amide N 4, and the ammonium N 5.
        assertEquals("{0, 3, 4, 5}", r.get("acceptor").toString());
        // Only the atoms with hydrogens count: the carbonyl oxygen 3 drops out.
        assertEquals("{0, 4, 5}", r.get("donor").toString());
        assertEquals("{5}", r.get("cation").toString());

        try {
            // A malformed expression fails at compile time with ParseException.
            ex.compile(new SAXReader().read(new StringReader(
                "<Pharmacophores><AtomSet ID=\"x\" Symbol=\"x\" Expression=\"atno( ==\"/></Pharmacophores>"))
                .getRootElement());
            fail("a syntax error is reported");
        } catch (ParseException expected) {
        }
    }
}
