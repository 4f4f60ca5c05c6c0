package beldetia.naming.document;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.naming.document.patent.PatentNumber;
import beldetia.struc.Molecule;
import org.apache.tika.metadata.Metadata;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Document to structure: the licence refusal of d2s, the Tika reading of a small HTML document
 * behind it, and the rules of finding structures in text, options and patent numbers.
 */
public class DocumentToStructureTest {

    /**
     * The document holds a systematic name, a trivial name and a SMILES in a separate block, so
     * the test expects three hits in that order.
     */
    private static final String HTML = "<html><head><title>Prep</title></head><body>"
            + "<p>Dissolve 2-methylpropan-1-ol (5 mL) in benzene.</p>"
            + "<div>Then CC(=O)Oc1ccccc1C(=O)O was added.</div></body></html>";

    /** Runs the Tika reader on a document in this thread and collects what it reports. */
    private static List<Molecule> parse(byte[] doc, Metadata md, D2S.Options o) {
        // Hits are collected in the order the reader reports them. Errors are only collected here,
        // so that the assertion after run() can show them all.
        List<Molecule> res = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        new TikaParser(new ByteArrayInputStream(doc), md, new TikaParser.EventHandler() {
            @Override
            public void foundHit(Molecule m) {
                res.add(m);
            }

            @Override
            public void endOfDocument() {
                // A null marks the end of the document. Here it can never be taken for a hit,
                // because hits are molecules.
                res.add(null);
            }

            @Override
            public void abort(Throwable t) {
                errors.add(t);
            }
        }, o).run();
        assertTrue(errors.toString(), errors.isEmpty());
        // This removes the end marker. If endOfDocument was not the last call, the removed element
        // is a hit and the assertion fails.
        assertNull("the end of the document must be reported last", res.remove(res.size() - 1));
        return res;
    }

    @Test
    public void d2sNeedsTheLicenceAndReadsHtmlBehindIt() throws Exception {
        byte[] doc = HTML.getBytes(StandardCharsets.UTF_8);
        try {
            // The importer refuses without the licence. The parse below calls TikaParser directly
            // and so gets past that check.
            new MolImporter(new ByteArrayInputStream(doc), "d2s").read();
            fail("d2s must need the Document to Structure licence");
        } catch (LicenseException e) {
            assertEquals("Document to Structure", e.getProduct());
        }

        D2S.Options o = D2SOptionParser.parseOptions(null);
        // With this option each hit carries a "byte" property, which is read below.
        o.saveBytePosition = true;
        List<Molecule> found = parse(doc, new Metadata(), o);
        assertEquals(3, found.size());
        assertEquals("2-methylpropan-1-ol", found.get(0).getName());
        assertEquals("C4H10O", found.get(0).getFormula());
        assertEquals("benzene", found.get(1).getName());
        assertEquals("C9H8O4", found.get(2).getFormula());
        long p0 = (Long) found.get(0).properties().getObject("byte");
        long p1 = (Long) found.get(1).properties().getObject("byte");
        // The title in the head comes before the first name, so its position is above zero. The
        // second name comes later in the text.
        assertTrue(p0 > 0 && p1 > p0);
    }

    @Test
    public void textRules() {
        // The trailing period, quotes and brackets are not part of the names. Each name is still
        // found, and the four hits keep the text order.
        List<Molecule> ms = TextToStructure.extract("Ethanol, acetic acid and \"benzene\" (toluene).", null);
        assertEquals(4, ms.size());
        assertEquals("Ethanol", ms.get(0).getName());
        assertEquals("acetic acid", ms.get(1).getName());
        assertEquals("benzene", ms.get(2).getName());
        assertEquals("toluene", ms.get(3).getName());
        assertTrue(TextToStructure.extract("The weather was fine and nothing was added.", null).isEmpty());
        assertTrue(TextToStructure.looksLikeSmiles("CC(=O)Oc1ccccc1C(=O)O"));
        assertFalse(TextToStructure.looksLikeSmiles("C(=O)-group"));
        // This only requires that a formula-like token is not taken for a SMILES.
        assertFalse(TextToStructure.looksLikeSmiles("CO2"));
        // With both converters switched off, nothing is found, not even a name found by default.
        assertTrue(TextToStructure.extract("benzene", "-systematic,-smiles").isEmpty());
        // Element names are not hits with the default options.
        assertTrue(TextToStructure.extract("iron", null).isEmpty());
    }

    @Test
    public void mockOsrStandsInForImages() throws Exception {
        D2S.Options o = D2SOptionParser.parseOptions("mockosr");
        Metadata md = new Metadata();
        md.set("Content-Type", "image/png");
        // Only the four-byte PNG signature is given. Together with the image content type this
        // takes the mockosr path, which returns one benzene.
        List<Molecule> found = parse(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, md, o);
        assertEquals(1, found.size());
        assertEquals("C6H6", found.get(0).getFormula());
        // With "mockosr=null" the same image gives no hits.
        assertTrue(parse(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, md, D2SOptionParser.parseOptions("mockosr=null")).isEmpty());
    }

    @Test
    public void options() throws Exception {
        // A single "page" sets both the start and the end page. Ignore entries are separated by
        // semicolons.
        D2S.Options o = D2SOptionParser.parseOptions("cas,-smiles,page=2,-common,ignore=water;salt");
        assertTrue(o.n2sOptions.casNumbers);
        assertFalse(o.enableSmiles);
        assertEquals(2, o.startPage);
        assertEquals(2, o.endPage);
        assertFalse(o.n2sOptions.common);
        assertTrue(o.ignoreList.contains("salt"));
        try {
            // An unknown option throws, and the message names that option.
            D2SOptionParser.parseOptions("nosuchoption");
            fail();
        } catch (D2SOptionParser.UnknownOptionException e) {
            assertTrue(e.getMessage().contains("nosuchoption"));
        }
    }

    @Test
    public void ignoreListFileKeepsTheCaseOfItsPath() throws Exception {
        // The mixed-case prefix checks that the path after "@" is used as written. A lowercased
        // path would not find the file on a case-sensitive file system.
        File list = File.createTempFile("IgnoreList", ".txt");
        list.deleteOnExit();
        Files.write(list.toPath(), "water\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(D2SOptionParser.parseOptions("ignore=@" + list.getPath()).ignoreList.contains("water"));
    }

    @Test
    public void patentNumbers() {
        PatentNumber us = new PatentNumber("US 7,123,456 B2");
        assertTrue(us.hasValidSyntax());
        assertEquals("US", us.getCountryCode());
        assertEquals("7123456", us.getNumber());
        assertEquals("US7123456", us.getEPODOC());
        assertEquals("WO2005012345", new PatentNumber("wo 2005/012345").getEPODOC());
        assertFalse(new PatentNumber("benzene").hasValidSyntax());
        assertFalse(new PatentNumber("US 12").hasValidSyntax());
    }
}
