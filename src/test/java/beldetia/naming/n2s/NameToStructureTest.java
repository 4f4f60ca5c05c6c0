package beldetia.naming.n2s;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Name import: the licence refusal of the "name" format, the converter chain behind it, and the
 * rules of the dictionary, CAS number, peptide and standardization pieces it rests on.
 */
public class NameToStructureTest {

    /**
     * Options and state are shared across calls. They are reset after each test so that settings
     * such as systematic=false do not leak into the next one.
     */
    @After
    public void resetOptions() {
        N2S.setOptions(new Options());
        N2S.getState().language = null;
    }

    @Test
    public void nameImportNeedsTheLicenceAndConvertsBehindIt() throws Exception {
        try {
            // The importer refuses without the licence. N2S.convert below is called directly and
            // converts.
            MolImporter.importMol("benzene", "name");
            fail("name import must need the Name to Structure licence");
        } catch (LicenseException e) {
            assertEquals("Name to Structure", e.getProduct());
        }
        try {
            Dictionary.getTraditionalNames();
            fail("the dictionary must need the Name to Structure licence");
        } catch (LicenseException e) {
            assertEquals("Name to Structure", e.getProduct());
        }

        Molecule benzene = N2S.convert("benzene");
        assertEquals("C6H6", benzene.getFormula());
        // The state records which converter produced the last result.
        assertTrue(N2S.getState().systematic);
        Molecule isobutanol = N2S.convert("2-methylpropan-1-ol");
        assertEquals("C4H10O", isobutanol.getFormula());
        // Unicode hyphens (U+2010) and a capital letter still give the same structure.
        assertEquals("C4H10O", N2S.convert("2\u2010Methylpropan\u20101\u2010ol").getFormula());
    }

    @Test
    public void optionsSwitchConvertersOff() throws Exception {
        Options o = N2S.getOptions();
        o.systematic = false;
        // A disabled converter gives null here, not an exception.
        assertNull(N2S.convert("benzene"));
        // Null returns the converter to its default.
        o.systematic = null;
        o.convertElements = Options.OnOffDefault.Off;
        try {
            N2S.convert("iron");
            // Elements switched off are refused with FilteredCase, not with null.
            fail("elements must not be converted with -elements");
        } catch (NameFormatException.FilteredCase e) {
            assertTrue(e.getMessage().contains("iron"));
        }
        try {
            // An unknown name throws NameFormatException, and the message contains the name.
            N2S.convert("benzenoxyzzy");
            fail("a name nobody knows must be reported");
        } catch (NameFormatException e) {
            assertTrue(e.getMessage().contains("benzenoxyzzy"));
        }
    }

    @Test
    public void webServiceConverter() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/n2s/", ex -> {
            byte[] answer = ex.getRequestURI().getPath().endsWith("/house compound 7") ? "CCO".getBytes() : new byte[0];
            // A length of -1 sends no body, so any name other than the one matched gets an empty
            // answer.
            ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        try {
            // The %s is replaced by the name. The handler above sees it decoded, with its space.
            N2S.getOptions().webservice = "http://127.0.0.1:" + server.getAddress().getPort() + "/n2s/%s";
            assertEquals("C2H6O", N2S.convert("house compound 7").getFormula());
        } finally {
            // The server is stopped even when the assertion fails, so the port and thread do not
            // outlive the test.
            server.stop(0);
        }
    }

    @Test
    public void asianNames() {
        // Fullwidth Latin letters are rewritten to ASCII.
        assertEquals("benzene", LanguageRewriter.rewrite("\uff42\uff45\uff4e\uff5a\uff45\uff4e\uff45"));
        assertTrue(LanguageRewriter.isAsianNameChar('\u82ef'));
        assertFalse(LanguageRewriter.isAsianNameChar('b'));
        // A Chinese character sets the state language to "zh". The @After method clears it again.
        LanguageRewriter.rewrite("\u82ef");
        assertEquals("zh", N2S.getState().language);
        // A Latin name needs no extra licence and passes without an exception.
        LanguageRewriter.reportMissingLicense("benzene");
        try {
            LanguageRewriter.reportMissingLicense("\u30d9\u30f3\u30bc\u30f3");
            fail("Japanese names must need their licence");
        } catch (LicenseException e) {
            assertEquals("Japanese Name to Structure", e.getProduct());
        }
    }

    @Test
    public void casNumberSyntax() {
        // Only the syntax is checked: digit groups with two digits in the middle and one at the
        // end. For example, "1-23-4" passes, while a letter O in place of a zero fails.
        assertTrue(CASNumberConverter.isCASNumber("50-00-0"));
        assertTrue(CASNumberConverter.isCASNumber("7732-18-5"));
        assertTrue(CASNumberConverter.isCASNumber("1-23-4"));
        assertFalse(CASNumberConverter.isCASNumber("50-00-00"));
        assertFalse(CASNumberConverter.isCASNumber("5O-00-0"));
        assertFalse(CASNumberConverter.isCASNumber("0-0-0"));
        assertFalse(CASNumberConverter.isCASNumber("123456"));
    }

    @Test
    public void peptides() throws Exception {
        PeptideConverter pc = new PeptideConverter();
        // Three-letter codes convert with or without dashes. Ala + Gly + Ser minus two waters
        // gives C8H19N3O7 - H4O2 = C8H15N3O5.
        Molecule dashed = pc.convert("Ala-Gly-Ser");
        Molecule plain = pc.convert("AlaGlySer");
        assertEquals("peptide", dashed.getProperty("type"));
        assertEquals("C8H15N3O5", dashed.getFormula());
        assertEquals(dashed.getFormula(), plain.getFormula());
        // An incomplete code, or a code in the wrong case ("gly"), gives null rather than an
        // exception.
        assertNull(pc.convert("Ala-Gl"));
        assertNull(pc.convert("AlaglySer"));
        // With groups switched off, a single residue is refused with FilteredCase.
        N2S.getOptions().convertGroups = false;
        try {
            pc.convert("Ala");
            fail("a single amino acid must be refused with -groups");
        } catch (NameFormatException.FilteredCase e) {
            assertTrue(e.getMessage().contains("Ala"));
        }
    }

    @Test
    public void standardization() {
        // Standardize lowercases this name, maps U+2010, U+2013 and U+2212 to "-", turns the
        // entity and "alpha" into the Greek letter, and drops the registered sign. "NaCl" keeps
        // its case.
        assertEquals("benzene", Standardize.get("Benzene"));
        assertEquals("2-methylpropan-1-ol", Standardize.get("2\u2010methylpropan\u20131\u2212ol"));
        assertEquals("\u03b1-pinene", Standardize.get("&#945;-pinene"));
        assertEquals("\u03b1-pinene", Standardize.get("alpha-pinene"));
        assertEquals("aspirin", Standardize.get("Aspirin\u00AE"));
        assertEquals("NaCl", Standardize.get("NaCl"));
    }

    @Test
    public void userDictionary() throws Exception {
        File f = File.createTempFile("names", ".smi");
        f.deleteOnExit();
        // The header line starts with "#". The name column holds ";"-separated synonyms. "Aspirin"
        // appears again with a different SMILES, and the last line has no columns. Loading still
        // succeeds.
        Files.write(f.toPath(), ("#SMILES\tID\tNAME\n"
                + "CC(=O)Oc1ccccc1C(=O)O\t1\tAspirin;Acetylsalicylic Acid\n"
                + "OC(=O)C1=CC=CC=C1OC(C)=O\t2\tAspirin\n"
                + "no name column\n").getBytes(StandardCharsets.UTF_8));
        Dictionary d = Dictionary.getUserDict(f.getPath());
        // Dictionary keys are standardized names, so lookups go through Standardize.get.
        Molecule m = d.convert(Standardize.get("acetylsalicylic acid"));
        assertEquals("C9H8O4", m.getFormula());
        assertTrue(N2S.getState().custom);
        // For the repeated name, the SMILES of the first row is kept.
        assertEquals("CC(=O)Oc1ccccc1C(=O)O", d.getDict().get(Standardize.get("Aspirin")));
        // A part of a name is no hit in normal mode.
        assertNull(d.convert("salicylic"));
        // In prefix mode, the first word of a multi-word name raises NamePrefixException with that
        // word.
        d.setPrefixMode(true);
        try {
            d.convert("acetylsalicylic");
            fail("the first word of a dictionary name is a name prefix");
        } catch (NamePrefixException e) {
            assertEquals("acetylsalicylic", e.getPrefix());
        }
    }
}
