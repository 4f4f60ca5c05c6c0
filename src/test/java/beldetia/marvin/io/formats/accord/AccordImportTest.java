package beldetia.marvin.io.formats.accord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;

/** Accord import through MolImporter. */
public class AccordImportTest {

    /**
     * Builds an atom record with its symbol, an id block and a coordinate block. The "more" text
     * goes in front of the id block.
     */
    private static String atom(String symbol, int id, double x, double y, String more) {
        return "{ 10319 7 \"" + symbol + "\" " + more + " { 1032150 1 i:" + id + " } { 1031917 1 f:" + x
                + " 2 f:" + y + " } }\n";
    }

    /**
     * Builds a bond record. The two atom ids are written as s: values, and "more" goes in front of
     * the id block.
     */
    private static String bond(int id, int a1, int a2, String more) {
        return "{ 10307 1 i:1 " + more + " { 1030950 1 i:" + id + " 2 s:" + a1 + " s:" + a2 + " } }\n";
    }

    /** The atoms of C[C@H]([NH3+])C(F)(F)F with a CF3 superatom; the wedge is drawn from atom 2. */
    private static final String DOCUMENT = "# test document\n{ 1 { 10300 1 \"alanine analog\"\n"
            + atom("C", 1, -2.578, -2.1553, "") + atom("C", 2, -1.2443, -1.3853, "")
            + atom("N", 3, -1.2443, 0.1547, "1 i:1") + atom("C", 4, 0.0893, -2.1553, "")
            + atom("F", 5, 0.8593, -0.8216, "") + atom("F", 6, 1.423, -2.9253, "")
            + atom("F", 7, -0.6807, -3.4889, "")
            + bond(1, 1, 2, "2 i:7") + bond(2, 2, 3, "") + bond(3, 2, 4, "") + bond(4, 4, 5, "")
            + bond(5, 4, 6, "") + bond(6, 4, 7, "")
            + "{ 10314 1 \"CF3\" { 1031650 2 s:4 s:5 s:6 } }\n} }\n";

    private static Molecule read(String document) throws IOException {
        // getBytes uses the platform charset. The test documents are plain ASCII, so any usual
        // charset reads them the same way.
        return new MolImporter(new ByteArrayInputStream(document.getBytes()), "accord").read();
    }

    @Test
    public void importsAtomsBondsWedgeAndSuperatom() throws Exception {
        Molecule mol = read(DOCUMENT);
        assertEquals("alanine analog", mol.getName());
        // The CF3 group is read contracted and holds four atoms: the carbon and its three
        // fluorines.
        SuperatomSgroup cf3 = (SuperatomSgroup) mol.getSgroup(0);
        assertEquals("CF3", cf3.getSubscript());
        assertTrue(cf3.isContracted());
        assertEquals(4, cf3.getAtomCount());
        // After expansion all seven atoms are separate atoms of the molecule.
        mol.expandSgroups();
        assertEquals(7, mol.getAtomCount());
        assertEquals("C[C@H](C(F)(F)F)[NH3+]", MolExporter.exportToFormat(mol, "smiles"));
        MolBond wedge = mol.getBond(0);
        assertEquals(StereoConstants.DOWN, wedge.getFlags() & StereoConstants.STEREO1_MASK);
        // The wedge's first atom has three bonds, so the wedge is drawn from atom 2 (the
        // stereocentre) and not from the methyl carbon.
        assertEquals(3, wedge.getAtom1().getBondCount());
        // bond lengths are scaled to 1.54
        assertEquals(1.54, mol.getBond(1).getLength(), 1e-3);
    }

    @Test
    public void identityAfterTheCoordinatesStillNamesTheAtom() throws Exception {
        // Here the id block comes after the coordinate block, the reverse of atom().
        String document = "{ 1 { 10300 1 \"x\"\n"
                + "{ 10319 7 \"C\" { 1031917 1 f:0 2 f:0 } { 1032150 1 i:1 } }\n"
                + "{ 10319 7 \"O\" { 1031917 1 f:1.54 2 f:0 } { 1032150 1 i:2 } }\n"
                + bond(1, 1, 2, "") + "} }\n";
        assertEquals("CO", MolExporter.exportToFormat(read(document), "smiles"));
    }

    @Test
    public void malformedDocumentsAreReportedWithTheirLine() throws Exception {
        // Braces are never closed, so the input ends while a '}' is still expected.
        assertError("{ 1 { 10300\n" + atom("C", 1, 0, 0, "") + "\n", "unexpected end of the document, '}' expected");
        // One brace too many, and property 7 is given no value.
        assertError("{ 1 { 10300 7 } } }", "line 1: property 7 has no value");
        assertError("{ 1 { 10300 7 q:1 } }", "line 1: unknown value type: q:1");
        // The input has no opening brace at all.
        assertError("C 1 2", "Accord document expected");
    }

    private static void assertError(String document, String message) throws IOException {
        try {
            read(document);
            fail("no error: " + message);
        } catch (MolFormatException e) {
            // Every format error starts with "Accord line " and carries the given text after that
            // prefix.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Accord line "));
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
