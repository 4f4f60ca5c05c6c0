package beldetia.formats.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.common.swing.io.input.FileLoader;
import beldetia.formats.MolConverter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Text that no structure format takes: documents are recognized as documents (d2s, behind the
 * Document to Structure licence), other text gets the error of the format it was meant for.
 */
public class PlainTextRecognitionTest {

    private static String format(String s) throws IOException {
        return new MolInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)),
                null, null, null).getFormat();
    }

    @Test
    public void molconvertGivesTheSmilesErrorOfAStringNoFormatTakes() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            MolConverter.mainWithoutExit(new String[] {"smiles", "-s", "C1CC"});
            fail("molconvert must exit 1");
        } catch (RuntimeException e) {
            assertEquals("molconvert exit:1", e.getMessage());
        } finally {
            System.setErr(saved);
        }
        assertTrue(err.toString(), err.toString().contains("unclosed ring in \"C1CC\""));
    }

    @Test
    public void sketcherOpeningAMalformedFileGetsAFormatError() throws Exception {
        File f = File.createTempFile("malformed", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), "C1CC\n".getBytes(StandardCharsets.UTF_8));
        try {
            FileLoader.openFile(null, f, null, null, null, null);
            fail("a malformed file must not open");
        } catch (MolFormatException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Cannot recognize format"));
        }
    }

    @Test
    public void documentsAreDocumentsAndOneWordIsNot() throws Exception {
        assertEquals("d2s", format("<html>\n<head><title>Aspirin</title></head><body><p>Aspirin.</p></body></html>\n"));
        assertEquals("d2s", format("Aspirin\n\nAspirin (acetylsalicylic acid) is used to reduce pain.\n"));
        assertEquals("d2s", format("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
        // office files are zip containers
        assertEquals("d2s", format("PK\u0003\u0004\u0014\u0000\u0006\u0000\n"));
        // a single line that no format takes is read as SMILES, whose parser gives the error
        assertEquals("smiles", format("C1CC"));
        assertEquals("smiles", format("targets.smi"));
        try {
            format("C1CC\n");
            fail("one word in a file is no document");
        } catch (MolFormatException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Cannot recognize format"));
        }
        try {
            MolImporter.importMol("<html><body><p>Aspirin relieves pain.</p></body></html>");
            fail("documents are read behind the Document to Structure licence");
        } catch (LicenseException e) {
            assertEquals("Document to Structure", e.getProduct());
        }
    }
}
