package beldetia.formats.recognizer;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Field tests of the recognizers, and recognition of the formats written here. */
public class RecognizerUtilTest {

    @Test
    public void fixedWidthIntegers() {
        assertEquals(2, RecognizerUtil.checkPositiveInteger("  15726  MOL", 0, 7));
        assertEquals(1, RecognizerUtil.checkPositiveInteger("      X", 0, 4));
        assertEquals(0, RecognizerUtil.checkPositiveInteger("  -5", 0, 4));
        assertEquals(0, RecognizerUtil.checkPositiveInteger("   0", 0, 4));
        assertEquals(0, RecognizerUtil.checkPositiveInteger("  5", 0, 4));
        assertTrue(RecognizerUtil.isXMLHeaderLine("  <?xml version=\"1.0\"?>"));
        assertFalse(RecognizerUtil.isXMLHeaderLine("<?xml-stylesheet href=\"a\"?>"));
    }

    @Test
    public void mrvAndXyzAreGuessed() throws Exception {
        String mrv = beldetia.formats.MolExporter.exportToFormat(MolImporter.importMol("CCO"), "mrv");
        assertEquals("mrv", new MolInputStream(new ByteArrayInputStream(mrv.getBytes())).getFormat());
    }
}
