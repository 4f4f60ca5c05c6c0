package beldetia.naming.document.annotate;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.naming.document.D2S;
import beldetia.naming.document.D2SOptionParser;
import beldetia.naming.document.TikaParser;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import org.apache.tika.metadata.Metadata;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Document annotation: the HTML annotator reads hits through d2s and so needs its licence;
 * behind the check, hits carry the source positions the annotator cuts the HTML at, annotation
 * tags nest around inner tags, and patent XML becomes HTML.
 */
public class AnnotationTest {

    /**
     * The bold tag splits "benzene" and an entity follows it. The hit for benzene therefore spans
     * an inner tag in the source.
     */
    private static final String HTML = "<html><head><style>p{}</style></head><body>"
            + "<p>Mix <b>benz</b>ene &amp; 2-methylpropan-1-ol.</p></body></html>";

    @Test
    public void annotatorNeedsTheLicenceAndGetsSourcePositionsBehindIt() throws Exception {
        try {
            // The constructor itself throws the licence exception, before annotate() is called.
            new HTMLAnnotate(new StringReader(HTML), new StringWriter(), DocumentAnnotatorOptions.defaultOptions,
                    new D2S.Options(), IO.UTF8, false, null, null, null);
            fail("annotation must need the Document to Structure licence");
        } catch (LicenseException e) {
            assertEquals("Document to Structure", e.getProduct());
        }

        List<Molecule> hits = hits();
        // There are two hits: benzene across the bold tag, and the systematic name.
        assertEquals(2, hits.size());
        // TextAnnotate cuts the source at character-1 .. end-1
        assertEquals("benz</b>ene", source(hits.get(0)));
        assertEquals("2-methylpropan-1-ol", source(hits.get(1)));
    }

    @Test
    public void annotationThroughAMolconvertProcessGetsIntegerPositions() throws Exception {
        // the licensed child process writes the hits of the document as MRV to its -o file
        File mrv = File.createTempFile("hits", ".mrv");
        MolExporter exporter = new MolExporter(new FileOutputStream(mrv), "mrv");
        for (Molecule hit : hits()) {
            exporter.write(hit);
        }
        exporter.close();
        File child = File.createTempFile("molconvert", ".sh");
        // The script ignores its input and copies the prepared MRV to its fourth argument, the
        // output path the annotator passes.
        Files.write(child.toPath(), ("#!/bin/sh\ncp '" + mrv.getPath() + "' \"$4\"\n").getBytes(IO.UTF8));
        // The file must be executable so that the annotator can start it as the child process.
        child.setExecutable(true);
        mrv.deleteOnExit();
        child.deleteOnExit();

        StringWriter out = new StringWriter();
        new HTMLAnnotate(new StringReader(HTML), out, DocumentAnnotatorOptions.defaultOptions, new D2S.Options(),
                IO.UTF8, false, null, child, null).annotate();
        // The uid is the hit's 1-based character position: indexOf is 0-based, hence the +1.
        int start = HTML.indexOf("2-methylpropan") + 1;
        assertTrue(out.toString(), out.toString().contains("uid='" + start + "'>2-methylpropan-1-ol</span>"));
    }

    /** The hits of the document, found behind the Document to Structure check. */
    private static List<Molecule> hits() throws Exception {
        List<Molecule> hits = new ArrayList<>();
        new TikaParser(new ByteArrayInputStream(HTML.getBytes(IO.UTF8)), new Metadata(), new TikaParser.EventHandler() {
            @Override
            public void foundHit(Molecule m) {
                hits.add(m);
            }

            @Override
            public void endOfDocument() {
            }

            @Override
            public void abort(Throwable t) {
                // A parse failure is rethrown so that it fails the test, rather than leaving an
                // empty hit list.
                throw new AssertionError(t);
            }
        }, D2SOptionParser.parseOptions("documentannotator")).run();
        return hits;
    }

    private static String source(Molecule hit) {
        int start = (Integer) hit.properties().getObject("character");
        int end = (Integer) hit.properties().getObject("end");
        // Both properties are 1-based, and the end is exclusive after the shift. For example,
        // "benz</b>ene" keeps the closing tag inside it.
        return HTML.substring(start - 1, end - 1);
    }

    @Test
    public void annotationTagsNestAroundInnerTags() {
        // An inline tag splits the annotation: one span before it, and one inside it around "ene".
        assertEquals("<span a='1'>benz</span><b><span a='1'>ene</span></b>",
                MultiAnnotate.annotate("benz<b>ene</b>", "span", "a='1'", null));
        // A tag named in the array is not split at; one span encloses it whole.
        assertEquals("<span a='1'>benz<div>ene</div></span>",
                MultiAnnotate.annotate("benz<div>ene</div>", "span", "a='1'", new String[] {"div"}));
    }

    @Test
    public void patentXmlToHtml() throws Exception {
        StringWriter out = new StringWriter();
        new Xml2Html().convert(new ByteArrayInputStream(("<?xml version='1.0'?>"
                + "<!DOCTYPE us-patent-grant SYSTEM 'us-patent-grant-v44.dtd'><us-patent-grant><description>"
                + "<p id='p1'>Add <b>benzene</b> &amp; toluene &lt;1%.</p></description></us-patent-grant>")
                .getBytes(IO.UTF8)), out, null, null, DocumentAnnotatorOptions.defaultOptions);
        // Patent elements become divs classed by their tag name. Inline b is kept, and entities
        // stay escaped in the output.
        assertTrue(out.toString(), out.toString().contains(
                "<div class='description'><div class='p'>Add <b>benzene</b> &amp; toluene &lt;1%.</div></div>"));
        assertTrue(out.toString().endsWith("</div></body></html>"));
    }
}
