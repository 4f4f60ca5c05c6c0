package beldetia.alchemist.configbuilder.standardizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigurationReaderFactory;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ClearStereoElement;
import beldetia.standardizer.actions.AromatizeAction;
import beldetia.standardizer.actions.ClearStereoAction;
import beldetia.standardizer.actions.NeutralizeAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.standardizer.configuration.reader.StandardizerXMLReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

/**
 * The configuration builder's elements (made from the shipped element
 * configuration) are written as Standardizer XML that the Standardizer library
 * reads back with the same actions and settings; the writer closes its stream.
 */
public class StandardizerConfigurationWriterTest {

    /**
     * Three actions with IDs "arom", "cs" and "neut". On writing, these IDs are replaced by the
     * element names, as the last assertion shows.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<StandardizerConfiguration><Actions>"
            + "<Aromatize ID=\"arom\" Type=\"loose\"/>"
            + "<ClearStereo ID=\"cs\" Type=\"DoubleBond\"/>"
            + "<Neutralize ID=\"neut\"/>"
            + "</Actions></StandardizerConfiguration>";

    @Test
    public void elementsAreWrittenAsXmlTheStandardizerReads() throws Exception {
        ConfigElement[] elements = ConfigurationReaderFactory.createStandardizerConfigurationReader(XML).readConfiguration();
        // One element per action, in document order; the assertions below rely on this order.
        assertEquals(3, elements.length);
        assertEquals("loose", ((AromatizeElement) elements[0]).getType());
        assertTrue(((ClearStereoElement) elements[1]).isDoubleBond());
        assertFalse(((ClearStereoElement) elements[1]).isTetrahedral());
        assertEquals("Neutralize", elements[2].getName());
        // the free actions need no licence, the others the Standardizer licence
        assertEquals(null, elements[0].getLicenseName());
        assertEquals("Standardizer", elements[2].getLicenseName());

        // An array, so the anonymous stream below can set the flag.
        final boolean[] closed = {false};
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ByteArrayOutputStream.close has no effect, so a plain one could not show whether the
        // writer closed it. This stream records the close call.
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                bytes.write(b);
            }

            @Override
            public void close() throws IOException {
                // The bytes stay in the buffer after close, so they can still be read back below.
                closed[0] = true;
            }
        };
        new StandardizerConfigurationWriter(out).writeConfiguration(elements);
        assertTrue(closed[0]);

        // The written XML is read back with the Standardizer's own reader, so the writer and
        // reader must agree on element and attribute names.
        StandardizerConfiguration read = new StandardizerXMLReader(new ByteArrayInputStream(bytes.toByteArray())).getConfiguration();
        assertEquals(3, read.getActions().size());
        assertTrue(read.getActions().get(0) instanceof AromatizeAction);
        // The "loose" type survives the round trip as the enum value LOOSE.
        assertEquals(AromatizeAction.Type.LOOSE, ((AromatizeAction) read.getActions().get(0)).getType());
        assertTrue(read.getActions().get(1) instanceof ClearStereoAction);
        assertTrue(read.getActions().get(2) instanceof NeutralizeAction);
        // the builder names each action after its element
        assertEquals("Neutralize", read.getActions().get(2).getID());
    }
}
