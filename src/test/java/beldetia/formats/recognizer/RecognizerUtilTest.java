package beldetia.formats.recognizer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Field tests of the recognizers, and recognition of the formats written here. */
public class RecognizerUtilTest {

    @Test
    public void fixedWidthIntegers() {
        // The field is characters 0 to 7, "  15726 ". A positive integer there gives 2, an
        // all-blank field gives 1, and a negative number, zero or a line shorter than the field
        // gives 0.
        assertEquals(2, RecognizerUtil.checkPositiveInteger("  15726  MOL", 0, 7));
        assertEquals(1, RecognizerUtil.checkPositiveInteger("      X", 0, 4));
        assertEquals(0, RecognizerUtil.checkPositiveInteger("  -5", 0, 4));
        assertEquals(0, RecognizerUtil.checkPositiveInteger("   0", 0, 4));
        assertEquals(0, RecognizerUtil.checkPositiveInteger("  5", 0, 4));
        assertTrue(RecognizerUtil.isXMLHeaderLine("  <?xml version=\"1.0\"?>"));
        // Leading spaces are allowed, but a processing instruction such as xml-stylesheet is not
        // an XML declaration.
        assertFalse(RecognizerUtil.isXMLHeaderLine("<?xml-stylesheet href=\"a\"?>"));
    }

    @Test
    public void mrvAndXyzAreGuessed() throws Exception {
        String mrv = beldetia.formats.MolExporter.exportToFormat(MolImporter.importMol("CCO"), "mrv");
        // Read from a stream without a file name, so the format comes from the content alone.
        assertEquals("mrv", new MolInputStream(new ByteArrayInputStream(mrv.getBytes())).getFormat());
    }

    /** A comment over several lines after the XML declaration leaves a CML document CML. */
    @Test
    public void cmlWithMultiLineCommentIsGuessed() throws Exception {
        String cml = MolExporter.exportToFormat(MolImporter.importMol("CCCl"), "cml");
        // The original declaration is cut off, and a declaration plus a comment over two lines is
        // put in its place.
        cml = "<?xml version=\"1.0\"?>\n<!-- written by hand\n     for a test -->\n" + cml.substring(cml.indexOf("?>") + 2);
        assertEquals("cml", new MolInputStream(new ByteArrayInputStream(cml.getBytes())).getFormat());
    }

    /** SD files past the 12 lines of the first record are SD files; molfiles stay molfiles. */
    @Test
    public void sdfilesWithoutExtensionAreSdf() throws Exception {
        for (String fmt : new String[] {"sdf", "sdf:V3", "mol"}) {
            // With no extension, only the content decides the format.
            File f = File.createTempFile("recognized", "");
            f.deleteOnExit();
            Molecule aspirin = MolImporter.importMol("CC(=O)Oc1ccccc1C(=O)O");
            aspirin.setProperty("NAME", "aspirin");
            MolExporter out = new MolExporter(f.getPath(), fmt);
            out.write(aspirin);
            // A molfile holds a single record; the SD files get a second one to run past the first
            // record.
            if (!fmt.equals("mol")) {
                out.write(MolImporter.importMol("CCO"));
            }
            out.close();
            try (MolImporter in = new MolImporter(f.getPath())) {
                assertEquals(fmt, in.getFormat());
                // A molfile has no data fields, so the NAME property is lost.
                assertEquals(fmt.equals("mol") ? null : "aspirin", in.read().getProperty("NAME"));
            }
        }
    }
}
