package beldetia.marvin.io.formats.mrv;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** MRV export and import: what is written is read back the same. */
public class MrvFormatTest {

    private static Molecule roundTrip(Molecule m) throws Exception {
        String mrv = MolExporter.exportToFormat(m, "mrv");
        assertTrue(mrv, mrv.contains("<MDocument>"));
        return MolImporter.importMol(mrv, "mrv");
    }

    private static String smiles(Molecule m) throws Exception {
        return MolExporter.exportToFormat(m, "cxsmiles");
    }

    @Test
    public void chargesIsotopesRadicalsAndStereoSurvive() throws Exception {
        for (String s : new String[] {"C[C@H](N)C(=O)[O-].[Na+]", "F/C=C/Cl", "F/C=C\\Cl", "[13CH3]C[CH2]",
            "C1CC[C@H]2CCCC[C@@H]2C1", "c1ccccc1[N+](=O)[O-]",
            "C[C@H](O)[C@@H](C)N |&1:1,3|", "C[C@H](O)CC[C@H](C)N |o1:1,a:5|"}) {
            Molecule m = MolImporter.importMol(s);
            assertEquals(s, smiles(m), smiles(roundTrip(m)));
        }
    }

    @Test
    public void coordinatesAndRgroupsSurvive() throws Exception {
        Molecule m = MolImporter.importMol("N[C@@H](C)C(=O)O");
        for (int i = 0; i < m.getAtomCount(); ++i) {
            m.getAtom(i).setXYZ(i * 1.1, (i % 2) * 0.9, i * 0.3);
        }
        m.setDim(3);
        Molecule r = roundTrip(m);
        assertEquals(3, r.getDim());
        assertEquals(m.getAtom(4).getZ(), r.getAtom(4).getZ(), 1e-4);
        beldetia.struc.RgMolecule rg = new beldetia.struc.RgMolecule();
        Molecule root = MolImporter.importMol("Cc1ccccc1");
        root.getAtom(0).setAtno(MolAtom.RGROUP);
        root.getAtom(0).setRgroup(1);
        rg.setRoot(root);
        rg.addRgroup(1, MolImporter.importMol("CO"));
        rg.addRgroup(1, MolImporter.importMol("N"));
        beldetia.struc.RgMolecule rr = (beldetia.struc.RgMolecule) roundTrip(rg);
        assertEquals(1, rr.getRgroupCount());
        assertEquals(2, rr.getRgroupMemberCount(0));
        assertEquals(1, rr.getRoot().getAtom(0).getRgroup());
        assertEquals("CO", MolExporter.exportToFormat(rr.getRgroupMember(0, 0), "smiles"));
    }

    @Test
    public void propertyTypesSurvive() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.properties().setObject("character", 12);
        m.properties().setObject("score", 0.5);
        m.properties().setObject("ok", true);
        m.properties().setObject("text", "12");
        Molecule r = roundTrip(m);
        assertEquals(12, r.properties().getObject("character"));
        assertEquals(0.5, r.properties().getObject("score"));
        assertEquals(true, r.properties().getObject("ok"));
        assertEquals("12", r.properties().getObject("text"));
    }

    @Test
    public void propertiesNameAndSpecialCharactersSurvive() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        m.setName("ethanol <1> & \"2\"");
        m.properties().setString("NOTE", "a <b> & c\nsecond line");
        Molecule r = roundTrip(m);
        assertEquals("ethanol <1> & \"2\"", r.getName());
        assertEquals("a <b> & c\nsecond line", r.properties().getString("NOTE"));
    }

    @Test
    public void sgroupsSurvive() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)O");
        SuperatomSgroup sup = new SuperatomSgroup(m);
        sup.add(m.getAtom(1));
        sup.add(m.getAtom(2));
        sup.add(m.getAtom(3));
        sup.setSubscript("COOH");
        sup.addAttachmentPoint(m.getAtom(1), 1);
        m.addSgroup(sup, true);
        DataSgroup d = new DataSgroup(m);
        d.add(m.getAtom(0));
        d.setFieldName("pKa");
        d.setData("4.76");
        m.addSgroup(d, true);
        Molecule r = roundTrip(m);
        assertEquals(2, r.getSgroupCount());
        Sgroup s0 = r.getSgroup(0);
        assertTrue(s0 instanceof SuperatomSgroup);
        assertEquals("COOH", s0.getSubscript());
        assertEquals(3, s0.getAtomCount());
        assertEquals(r.getAtom(1), ((SuperatomSgroup) s0).getAttachmentPoint(1).getAtom());
        DataSgroup rd = (DataSgroup) r.getSgroup(1);
        assertEquals("pKa", rd.getFieldName());
        assertEquals("4.76", rd.getData());
        assertEquals(r.getAtom(0), rd.getAtom(0));
    }

    @Test
    public void reactionComponentsSurvive() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC.O");
        Molecule r = roundTrip(m);
        assertTrue(r instanceof RxnMolecule);
        assertEquals(2, ((RxnMolecule) r).getReactantCount());
        assertEquals(2, ((RxnMolecule) r).getProductCount());
        assertEquals(smiles(m), smiles(r));
    }

    @Test
    public void compactAtomArraysAreRead() throws Exception {
        String mrv = "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\">"
                + "<atomArray atomID=\"a1 a2 a3\" elementType=\"C O N\" formalCharge=\"0 -1 1\""
                + " x2=\"0 1.54 -1.54\" y2=\"0 0 0\"/>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a1 a3\" order=\"1\"/></bondArray>"
                + "</molecule></MChemicalStruct></MDocument></cml>";
        Molecule m = MolImporter.importMol(mrv, "mrv");
        assertEquals(3, m.getAtomCount());
        assertEquals(2, m.getDim());
        assertEquals(-1, m.getAtom(1).getCharge());
        assertEquals(MolAtom.class, m.getAtom(2).getClass());
        assertEquals(1, m.getAtom(2).getCharge());
    }

    @Test
    public void recordReaderSplitsDocumentsOnOneLine() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[] {"CCO", "c1ccccc1", "CC(=O)[O-]"}) {
            String mrv = MolExporter.exportToFormat(MolImporter.importMol(s), "mrv");
            sb.append(mrv, mrv.indexOf("<MDocument>"), mrv.indexOf("</cml>"));
        }
        String file = "<?xml version=\"1.0\"?><cml>" + sb + "</cml>";
        MrvRecordReader rr = new MrvRecordReader(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)), null);
        List<String> out = new ArrayList<String>();
        for (MRecord rec; (rec = rr.nextRecord()) != null; ) {
            MrvImport imp = new MrvImport();
            imp.initMolImport(rec, null);
            Molecule m = new Molecule();
            assertTrue(imp.readMol(m));
            out.add(MolExporter.exportToFormat(m, "smiles"));
        }
        assertEquals(3, out.size());
        assertEquals(MolExporter.exportToFormat(MolImporter.importMol("c1ccccc1"), "smiles"), out.get(1));
        assertNull(rr.nextRecord());
    }

    /** molconvert: a multi-record SDfile with fields to MRV and back keeps every record and field. */
    @Test
    public void molconvertSdfToMrvAndBack() throws Exception {
        StringBuilder sdf = new StringBuilder();
        String[] smi = {"CC(=O)[O-].[Na+]", "[2H]C([2H])([2H])Cl", "C[C@@H](O)CC"};
        for (int i = 0; i < smi.length; ++i) {
            Molecule m = MolImporter.importMol(smi[i]);
            m.properties().setString("ID", "M" + i);
            sdf.append(MolExporter.exportToFormat(m, "sdf"));
        }
        String mrv = convert(sdf.toString(), "mrv");
        assertEquals(3, mrv.split("<MDocument>", -1).length - 1);
        String back = convert(mrv, "sdf");
        assertEquals(3, back.split("\\$\\$\\$\\$", -1).length - 1);
        MolImporter mi = new MolImporter(new ByteArrayInputStream(back.getBytes(StandardCharsets.UTF_8)));
        for (int i = 0; i < smi.length; ++i) {
            Molecule m = mi.read();
            assertEquals("M" + i, m.properties().getString("ID"));
            assertEquals(MolExporter.exportToFormat(MolImporter.importMol(smi[i]), "smiles"),
                    MolExporter.exportToFormat(m, "smiles"));
        }
    }

    private static String convert(String in, String fmt) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        beldetia.formats.MolConverter mc = new beldetia.formats.MolConverter(
                new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)), out, fmt, false);
        while (mc.convert()) {
            // every record
        }
        mc.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void malformedInputIsReported() throws Exception {
        String[] bad = {
            "<cml><MDocument><MChemicalStruct><molecule><atomArray><atom id=\"a1\" elementType=\"C\"/></atomArray>"
                + "<bondArray><bond atomRefs2=\"a1 a9\" order=\"1\"/></bondArray></molecule></MChemicalStruct></MDocument></cml>",
            "<cml><MDocument><MChemicalStruct><molecule><atomArray><atom id=\"a1\" elementType=\"Xx\"/>"
                + "</atomArray></molecule></MChemicalStruct></MDocument></cml>",
            "<cml><MDocument><MChemicalStruct><molecule><atomArray></molecule></cml>"
        };
        for (String s : bad) {
            MrvImport imp = new MrvImport();
            imp.initMolImport(new beldetia.formats.MolInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), "mrv"));
            try {
                imp.readMol(new Molecule());
                fail("accepted: " + s);
            } catch (MolFormatException expected) {
                // reported as a format error
            }
        }
    }
}
