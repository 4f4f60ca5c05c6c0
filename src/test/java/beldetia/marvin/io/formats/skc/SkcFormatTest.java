package beldetia.marvin.io.formats.skc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolConverter;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.skc.skcexport.SkcWriterHelper;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

/** SKC export and import through the format framework, and the errors of a broken file. */
public class SkcFormatTest {

    /** Alanine-like: a wedge from the stereo center, N+ and a CF3 abbreviation. */
    private static final String MOLFILE = "\n  test\n\n"
            + "  7  6  0  0  0  0  0  0  0  0999 V2000\n"
            + "   -2.5780    2.1553    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.2443    1.3853    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.2443   -0.1547    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0893    2.1553    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8593    0.8216    0.0000 F   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4230    2.9253    0.0000 F   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.6807    3.4889    0.0000 F   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  2  1  1  6  0  0  0\n  2  3  1  0  0  0  0\n  2  4  1  0  0  0  0\n"
            + "  4  5  1  0  0  0  0\n  4  6  1  0  0  0  0\n  4  7  1  0  0  0  0\n"
            + "M  CHG  1   3   1\nM  STY  1   1 SUP\nM  SAL   1  4   4   5   6   7\n"
            + "M  SBL   1  1   3\nM  SMT   1 CF3\nM  END\n";

    private static Molecule readSkc(byte[] data) throws IOException {
        return new MolImporter(new ByteArrayInputStream(data), "skc").read();
    }

    @Test
    public void polymerBracketsAreWrittenOnceWithTheirGroup() throws Exception {
        Molecule mol = MolImporter.importMol(
                "*CC* |(-2.67,2.31,;-1.33,1.54,;0,2.31,;1.33,1.54,),Sg:n:1,2:n:ht|");
        Molecule back = readSkc(MolExporter.exportToBinFormat(mol, "skc"));
        assertEquals(1, back.getSgroupCount());
        assertTrue(back.getSgroup(0).hasBrackets());
    }

    @Test
    public void exportThenImportKeepsChargeWedgeAndAbbreviation() throws Exception {
        Molecule mol = MolImporter.importMol(MOLFILE);
        Molecule back = readSkc(MolExporter.exportToBinFormat(mol, "skc"));

        assertEquals(7, back.getAtomCount());
        assertEquals(6, back.getBondCount());
        assertEquals(MolExporter.exportToFormat(mol, "smiles"), MolExporter.exportToFormat(back, "smiles"));
        MolAtom n = Arrays.stream(back.getAtomArray()).filter(a -> a.getAtno() == 7).findFirst().get();
        assertEquals(1, n.getCharge());
        MolBond wedge = Arrays.stream(back.getBondArray())
                .filter(b -> (b.getFlags() & StereoConstants.STEREO1_MASK) != 0).findFirst().get();
        assertEquals(StereoConstants.DOWN, wedge.getFlags() & StereoConstants.STEREO1_MASK);
        assertEquals(3, wedge.getAtom1().getBondCount());
        assertEquals(6, wedge.getAtom2().getAtno());
        assertEquals(1, wedge.getAtom2().getBondCount());
        assertEquals(1, back.getSgroupCount());
        Sgroup sg = back.getSgroup(0);
        assertTrue(sg instanceof SuperatomSgroup);
        assertEquals("CF3", sg.getSubscript());
        assertEquals(4, sg.getAtomCount());
    }

    @Test
    public void contractedAbbreviationWithoutBondsStaysContracted() throws Exception {
        Molecule mol = MolImporter.importMol("c1ccccc1.CCO");
        mol.clean(2, null);
        SuperatomSgroup ph = new SuperatomSgroup(mol);
        for (int i = 0; i < 6; i++) {
            mol.setSgroupParent(mol.getAtom(i), ph, true);
        }
        ph.setSubscript("Ph");
        mol.addSgroup(ph, false);
        ph.contract(0);

        Molecule back = readSkc(MolExporter.exportToBinFormat(mol, "skc"));
        SuperatomSgroup sg = (SuperatomSgroup) back.getSgroup(0);
        assertEquals("Ph", sg.getSubscript());
        assertTrue(sg.isContracted());
        assertEquals(6, sg.getAtomCount());
        back.expandSgroups();
        assertEquals("c1ccccc1.CCO", MolExporter.exportToFormat(back, "smiles"));
    }

    @Test
    public void molconvertWritesSkcAndRecognizesItOnInput() throws Exception {
        byte[] smiles = "C[C@@H]([NH3+])C(=O)[O-]".getBytes();
        byte[] skc = molconvert(smiles, "skc");
        assertEquals(new String(molconvert(smiles, "smiles")), new String(molconvert(skc, "smiles")));
    }

    @Test
    public void dataGroupKeepsItsFieldValueAndAtom() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        mol.clean(2, null);
        DataSgroup data = new DataSgroup(mol);
        mol.setSgroupParent(mol.getAtom(2), data, true);
        data.setFieldName("pKa");
        data.setData("15.9");
        mol.addSgroup(data, false);

        DataSgroup back = (DataSgroup) readSkc(MolExporter.exportToBinFormat(mol, "skc")).getSgroup(0);
        assertEquals("pKa", back.getFieldName());
        assertEquals("15.9", back.getData());
        assertEquals(1, back.getAtomCount());
        assertEquals(8, back.getAtom(0).getAtno());
    }

    @Test
    public void enhancedStereoGroupsSurvive() throws Exception {
        for (String cxsmiles : new String[] {"C[C@H](O)[C@@H](C)N |&1:1,3|", "C[C@H](O)[C@@H](C)N |o1:1,a:3|"}) {
            byte[] input = cxsmiles.getBytes();
            assertEquals(new String(molconvert(input, "cxsmiles")),
                    new String(molconvert(molconvert(input, "skc"), "cxsmiles")));
        }
    }

    @Test
    public void textBoxAndDrawingsAreKept() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        mol.clean(2, null);
        MDocument doc = new MDocument(mol);
        MTextBox text = new MTextBox();
        text.setText("Hello");
        text.setCorners(new MPoint(5, 5), new MPoint(8, 4));
        doc.addObject(text);
        doc.addObject(new MPolyline(new MPoint(0, -3), new MPoint(4, -3)));

        MDocument back = new MolImporter(new ByteArrayInputStream(MolExporter.exportToBinFormat(doc, "skc")), "skc")
                .readDoc(null, null);
        assertEquals(3, back.getObjectCount());
        assertEquals("Hello", ((MTextBox) back.getObject(1)).getText());
        assertTrue(back.getObject(2) instanceof MPolyline);
    }

    @Test
    public void isotopesKeepTheirMassNumbers() throws Exception {
        Molecule mol = MolImporter.importMol("[2H][13CH2][37Cl]");
        Molecule back = readSkc(MolExporter.exportToBinFormat(mol, "skc"));
        assertEquals(MolExporter.exportToFormat(mol, "smiles"), MolExporter.exportToFormat(back, "smiles"));
    }

    @Test
    public void brokenStreamsGiveFormatErrors() throws Exception {
        byte[] skc = MolExporter.exportToBinFormat(MolImporter.importMol("CCO"), "skc");
        assertError(Arrays.copyOf(skc, skc.length - 3), "Unexpected end of SKC data");
        assertError(Arrays.copyOf(skc, skc.length - 4), "Unexpected end of SKC data");
        byte[] badLength = skc.clone();
        badLength[1] = 1;
        assertError(badLength, "Invalid SKC record length");
        assertError("not skc".getBytes(), "Not an SKC file");
    }

    @Test
    public void bondToAMissingAtomIsRejected() throws Exception {
        byte[] skc = MolExporter.exportToBinFormat(MolImporter.importMol("CC"), "skc");
        // the second end of the bond (property 39) points past the atoms
        int i = indexOf(skc, new byte[] {39, 6, 0, 0, 0, 1, 0});
        skc[i + 5] = 7;
        assertError(skc, "Invalid bond information");
    }

    /**
     * C bonded to a superatom "CO" whose block has no contracted abbreviation record: an error,
     * unless the "Fsg" option replaces the superatom by its atoms.
     */
    @Test
    public void superatomWithoutAbbreviationRecordNeedsTheFixOption() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SkcWriterHelper w = new SkcWriterHelper(out);
        w.outputPropertyArrayData(1, new Object[] {(byte) 4});
        w.outputFeatureFlagData(12);
        w.outputFlagAndShortData(19);
        atom(w, 6, 1400, 900);
        atom(w, 6, 1530, 900);
        w.outputSymbolData(25, "CO");
        w.outputPropertyArrayData(60, new Object[] {(byte) 1, (short) 2});
        w.outputFlagAndShortData(19);
        atom(w, 6, 1530, 900);
        atom(w, 8, 1660, 900);
        bond(w, 0, 1);
        bond(w, 0, 4);
        atom(w, 6, 1400, 900);
        w.outputFeatureFlagData(34);
        w.outputFlagAndShortAndByteData(54, (byte) 2);
        w.outputSymbolData(52, "CO");
        w.outputPropertyArrayData(164, new Object[] {(byte) 1, (byte) 1, (short) 3, (short) 0, (byte) 0,
            (byte) 0, (byte) 0});
        w.outputFlagAndShortData(20);
        bond(w, 0, 1);
        w.outputFlagAndShortData(20);
        w.outputFlagAndShortData(20);
        byte[] skc = out.toByteArray();

        assertError(skc, "Sgroup node not found for the superatom");
        Molecule fixed = new MolImporter(new ByteArrayInputStream(skc), "skc:Fsg").read();
        assertEquals("CCO", MolExporter.exportToFormat(fixed, "smiles"));
        assertEquals(0, fixed.getSgroupCount());
    }

    /** An "LGRP" record makes the O of C-C-O the leaving group of the group "Et". */
    @Test
    public void leavingGroupRecordGivesTheAttachmentItsLeavingGroup() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SkcWriterHelper w = new SkcWriterHelper(out);
        w.outputPropertyArrayData(1, new Object[] {(byte) 4});
        w.outputFeatureFlagData(12);
        w.outputFlagAndShortData(19);
        atom(w, 6, 1400, 900);
        atom(w, 6, 1530, 900);
        atom(w, 8, 1660, 900);
        bond(w, 0, 1);
        bond(w, 1, 2);
        for (String[] group : new String[][] {{"Et", "MOD", "1"}, {"OH", "LGRP", "2"}}) {
            w.outputFeatureFlagData(34);
            w.outputFlagAndShortAndByteData(54, (byte) 2);
            w.outputSymbolData(52, group[0]);
            w.outputSymbolData(202, group[1]);
            w.outputPropertyArrayData(164, new Object[] {(byte) 1, (byte) 1, (short) 4,
                Short.valueOf(group[2]), (byte) 0, (byte) 0, (byte) 0});
        }
        w.outputFlagAndShortData(20);
        w.outputFlagAndShortData(20);

        SuperatomSgroup et = (SuperatomSgroup) readSkc(out.toByteArray()).getSgroup(0);
        assertEquals("Et", et.getSubscript());
        assertEquals(1, et.getAttachmentPointCount());
        assertEquals(8, et.getAttachmentPoint(1).getLeavingGroupAtom().getAtno());
        assertEquals("OH", et.getAttachmentPoint(1).getLeavingGroupAtom().getAlternativeName());
    }

    /** Nucleotides read back take their leaving groups from the DNA and RNA dictionaries. */
    @Test
    public void nucleotidesGetTheirLeavingGroupsFromTheNucleotideDictionaries() throws Exception {
        for (String format : new String[] {"fasta:dna", "fasta:rna"}) {
            Molecule mol = MolImporter.importMol(">s\nACGUAC\n".replace('U', format.endsWith("dna") ? 'T' : 'U'), format);
            SuperatomSgroup first = (SuperatomSgroup) readSkc(MolExporter.exportToBinFormat(mol, "skc")).getSgroup(0);
            // point 1 is on the phosphorus, whose leaving group is OH
            assertEquals(format, 8, first.getAttachmentPoint(1).getLeavingGroupAtom().getAtno());
        }
    }

    private static void atom(SkcWriterHelper w, int atno, float x, float y) {
        w.outputFeatureFlagData(33);
        w.outputPropertyArrayData(22, new Object[] {x, y});
        w.outputShortAndFlagData(23, (short) atno);
    }

    private static void bond(SkcWriterHelper w, int a1, int a2) {
        w.outputFeatureFlagData(32);
        w.outputPropertyArrayData(39, new Object[] {(short) a1, (short) a2});
        w.outputFlagAndFeatureData(40, 1);
    }

    private static void assertError(byte[] data, String message) throws IOException {
        try {
            readSkc(data);
            fail("no error for " + message);
        } catch (MolFormatException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }

    private static byte[] molconvert(byte[] input, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolConverter mc = MolConverter.createMolConverter(new ByteArrayInputStream(input), out, args, new int[1]);
        while (mc.convert()) {
            // every record
        }
        mc.close();
        return out.toByteArray();
    }
}
