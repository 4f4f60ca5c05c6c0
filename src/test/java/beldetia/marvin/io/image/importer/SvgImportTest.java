package beldetia.marvin.io.image.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Structure import from the source that an SVG image carries after its "MolSource:" line. */
public class SvgImportTest {

    private static final String CML =
            "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\"><atomArray>"
            + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>"
            + "<atom id=\"a2\" elementType=\"O\" x2=\"1.3\" y2=\"0\"/></atomArray>"
            + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"2\"/></bondArray>"
            + "</molecule></MChemicalStruct></MDocument></cml>";

    private static Molecule read(InputStream in) throws IOException {
        SvgImport imp = new SvgImport();
        imp.initMolImport(new MolInputStream(in, "svg", null, "drawing.svg"));
        Molecule m = imp.createMol();
        assertTrue("no molecule read", imp.readMol(m));
        return m;
    }

    @Test
    public void embeddedSourceIsImported() throws IOException {
        Molecule m = read(svgStream(""));
        assertEquals(2, m.getAtomCount());
        assertEquals(1, m.getBondCount());
        assertEquals(2, m.getBond(0).getType());
    }

    @Test
    public void textAfterClosingTagIsDropped() throws IOException {
        Molecule m = read(svgStream(" trailing comment text"));
        assertEquals(2, m.getAtomCount());
    }

    @Test
    public void svgWithoutSourceFallsBackToRecognitionAndFails() {
        String text = "<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\"><g/></svg>\n";
        try {
            read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            fail("an SVG without source and without a recognition tool gives no structure");
        } catch (IOException expected) {
            // no OSRA program and no service URL here: the import says so
        }
    }

    private static InputStream svgStream(String tail) {
        String text = "<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\">\n<!--\n"
                + "MolSource:\n" + CML + tail + "\n-->\n<g/></svg>\n";
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
