package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The formats of molconvert's help and of its callers, and the XYZ frames, as molconvert runs them. */
public class MolConverterFormatsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** molconvert on the input, or without input (its files and -s arguments) into an -o file. */
    private byte[] run(byte[] input, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        File o = tmp.newFile();
        String[] a = args;
        // Empty input means the structures come from files or -s. The output stream is then null,
        // so -o and a temporary file are appended in two extra argument slots.
        if (input.length == 0) {
            a = java.util.Arrays.copyOf(args, args.length + 2);
            a[args.length] = "-o";
            a[args.length + 1] = o.getPath();
        }
        MolConverter mc = MolConverter.createMolConverter(input.length == 0 ? null : new ByteArrayInputStream(input),
                input.length == 0 ? null : out, a, new int[1]);
        // A null converter is allowed; then nothing is converted or closed.
        while (mc != null && mc.convert()) {
            // every record
        }
        if (mc != null) {
            mc.close();
        }
        // Without input, the result is whatever molconvert wrote to the -o file.
        return input.length == 0 ? Files.readAllBytes(o.toPath()) : out.toByteArray();
    }

    private String molconvert(String input, String... args) throws Exception {
        // stripTrailing drops the last newline, so expected strings end without one.
        return new String(run(input.getBytes(StandardCharsets.UTF_8), args), StandardCharsets.UTF_8).stripTrailing();
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    @Test(timeout = 60000)
    public void multipleFilesWithWorkerThreadsGetEveryRecord() throws Exception {
        File in = file("three.smi", "CCO\nc1ccccc1\nCCN\n".getBytes());
        String o = new File(tmp.getRoot(), "m.smi").getPath();
        MolConverter mc = MolConverter.createMolConverter(null, null,
                new String[] {"smiles", in.getPath(), "-m", "-o", o, "--concurrent", "2"}, new int[1]);
        while (mc.convert()) {
            // every record
        }
        mc.close();
        String[] expected = {"CCO", "c1ccccc1", "CCN"};
        for (int i = 0; i < expected.length; i++) {
            File f = new File(tmp.getRoot(), "m" + (i + 1) + ".smi");
            assertEquals(expected[i], new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
        }
    }

    @Test
    public void eachFrameOfAnXyzFileIsARecord() throws Exception {
        // Each frame is an atom count line, a comment line and that many atom lines: 3 atoms, two
        // frames.
        String xyz = "3\nframe1\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n3\nframe2\nO 0 0 0.1\nH 0.96 0 0.1\nH -0.24 0.93 0.1\n";
        String sdf = molconvert("", "sdf", file("two.xyz", xyz.getBytes()).getPath());
        // The output ends in "$$$$" after stripping, and split drops the trailing empty piece, so
        // two records give two pieces.
        assertEquals(2, sdf.split("\\$\\$\\$\\$").length);
        // The XYZ comment line becomes the molfile name line.
        assertTrue(sdf.startsWith("frame1") && sdf.contains("\nframe2\n"));
        // a one-frame file read after the movie is not mixed with its frames
        assertEquals("O\nO\nC", molconvert("", "smiles:-H", file("a.xyz", xyz.getBytes()).getPath(),
                file("b.xyz", "1\n\nC 0 0 0\n".getBytes()).getPath()));
    }

    @Test
    public void h3dPrintsTheCleanOptions() throws Exception {
        // Input " " is not empty, so the help text is read from the output stream.
        assertTrue(molconvert(" ", "-H3D").startsWith("Clean 3D options:"));
    }

    @Test
    public void inchikeyAndBlankInput() throws Exception {
        assertEquals("InChIKey=LFQSCWFLJHTTHZ-UHFFFAOYSA-N", molconvert("", "inchikey", "-s", "CCO"));
        // blank input: the peptide sub-formats no longer tie, an empty structure is read
        assertTrue(molconvert(" \n", "mrv").contains("<molecule molID=\"m1\"><atomArray></atomArray></molecule>"));
    }

    @Test
    public void gzipAndBase64OfTwoMoleculesReadBackAsBoth() throws Exception {
        // A newline inside the -s text separates two molecules, and both go into one gzipped mrv
        // file.
        File gz = file("two.mrv.gz", run(new byte[0], "gzip:mrv", "-s", "CCO\nc1ccccc1"));
        assertEquals("CCO\nc1ccccc1", molconvert("", "smiles", gz.getPath()));
        String b64 = molconvert("", "base64:gzip:mrv", "-s", "CCO\nc1ccccc1");
        // One base64 line per molecule. "H4sI" is how every base64-encoded gzip stream begins.
        assertEquals(2, b64.split("\n").length);
        assertTrue(b64.startsWith("H4sI"));
        // The braces after a file name give its input format; "{base64}" alone leaves the inner
        // format to recognition.
        assertEquals("CCO\nc1ccccc1", molconvert("", "smiles", file("two.b64", b64.getBytes()).getPath() + "{base64}"));
        assertEquals("CCO", molconvert("", "smiles", file("m.b64", molconvert("", "base64:mrv", "-s", "CCO")
                .getBytes()).getPath() + "{base64:mrv}"));
    }

    @Test
    public void svgAndPpmAreDrawnByThePainter() throws Exception {
        String svg = molconvert("", "svg:w300,h200", "-s", "CC(=O)Oc1ccccc1C(=O)O");
        assertTrue(svg.contains("<svg") && svg.contains("width=\"300\"") && svg.contains("<path"));
        byte[] ppm = run(new byte[0], "ppm:w30,h20", "-s", "CCO");
        // The P6 header is "P6\n" (3 bytes), "30 20\n" (6) and "255\n" (4), 13 bytes in all. It is
        // followed by 30 × 20 pixels of 3 bytes each: 1813 bytes.
        String head = new String(ppm, 0, 13, StandardCharsets.US_ASCII);
        assertEquals("P6\n30 20\n255\n", head);
        assertEquals(13 + 30 * 20 * 3, ppm.length);
    }

    @Test
    public void xyzSybylAndCubeFilesReadBack() throws Exception {
        // XYZ and cube hold no bonds: they are found again from the distances
        for (String fmt : new String[] {"xyz", "cube", "sybyl"}) {
            byte[] f = run(new byte[0], fmt, "-s", "CCO");
            // The format name is the assertion message, so a failure says which format broke.
            assertEquals(fmt, "CCO", molconvert("", "smiles", file("ethanol." + fmt, f).getPath()));
        }
        // Text after the space in the -s argument becomes the molecule name.
        byte[] syb = run(new byte[0], "sybyl", "-s", "c1ccccc1O phenol");
        assertTrue(new String(syb).startsWith("   7 MOL phenol\n   7 ATOMS\n"));
        assertEquals("c1ccc(cc1)O", molconvert("", "smiles", file("phenol.syb", syb).getPath()));
        // Hydrogens are not added, so the atom count is 1. The name is the second line.
        assertTrue(molconvert("", "xyz", "-s", "C ethanol").startsWith("1\nethanol\nC "));
        // a cube file keeps its grid through molconvert
        String cube = new String(run(new byte[0], "cube", "-s", "O"), StandardCharsets.UTF_8);
        // Writing, reading and writing again must give identical text, grid included.
        assertEquals(cube.stripTrailing(), molconvert("", "cube", file("w.cube", cube.getBytes()).getPath()));
    }

    /**
     * Two star atoms end a chain of two carbons. The SRU group holds atoms 2 and 3 with subscript
     * n and HH connectivity; bonds 1 and 3 cross its brackets, and the two SDI lines are the
     * brackets.
     */
    private static final String SRU = "polyethylene\n  manual\n\n"
            + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
            + "   -1.5000    0.0000    0.0000 *   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.5000    0.2500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.5000   -0.2500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5000    0.0000    0.0000 *   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  3  4  1  0  0  0  0\n"
            + "M  STY  1   1 SRU\nM  SAL   1  2   2   3\nM  SMT   1 n\nM  SCN  1   1 HH \n"
            + "M  SBL   1  2   1   3\n"
            + "M  SDI   1  4   -1.0000    0.5000   -1.0000   -0.5000\n"
            + "M  SDI   1  4    1.0000   -0.5000    1.0000    0.5000\nM  END\n";

    @Test
    public void repeatingUnitRoundTripsThroughCxsmilesAndMol() throws Exception {
        String cxs = molconvert(SRU, "cxsmiles");
        assertTrue(cxs, cxs.contains("*_e;*_e$") && cxs.contains("Sg:n:0,1:n:hh:::(s,s,-1,0.5,"));
        // Three routes back to a V2000 molfile: from CXSMILES, from the molfile itself, and
        // through V3000.
        for (String back : new String[] {molconvert(cxs, "mol"), molconvert(SRU, "mol"), molconvert(molconvert(SRU, "mol:V3"), "mol")}) {
            Molecule m = MolImporter.importMol(back);
            assertEquals(back, 4, m.getAtomCount());
            int stars = 0;
            for (int i = 0; i < 4; i++) {
                stars += m.getAtom(i).getAtno() == MolAtom.STAR ? 1 : 0;
            }
            assertEquals(2, stars);
            Sgroup sg = m.getSgroup(0);
            assertEquals("n", sg.getSubscript());
            assertEquals(1, sg.getConnectivity());
            // The two crossing bonds are the star bonds 1–2 and 3–4 listed in SBL.
            assertEquals(2, sg.findCrossingBonds().length);
            // The bracket coordinates must come back exactly as written.
            assertTrue(back, back.contains("M  SDI   1  4   -1.0000    0.5000   -1.0000   -0.5000\n"
                    + "M  SDI   1  4    1.0000   -0.5000    1.0000    0.5000\n"));
            assertTrue(back.contains("M  SBL   1  2"));
        }
    }

    @Test
    public void superatomKeepsItsGroupThroughMolAndItsAtomsThroughCxsmiles() throws Exception {
        // In this SMILES the atoms F, C, F, F come first, so indices 0–3 are the CF3 group and
        // atom 1 is its carbon.
        String cf3 = molconvert("", "mol", "-s", "FC(F)(F)c1ccccc1");
        Molecule m = MolImporter.importMol(cf3);
        SuperatomSgroup sup = new SuperatomSgroup(m);
        for (int i = 0; i < 4; i++) {
            sup.add(m.getAtom(i));
        }
        sup.setSubscript("CF3");
        sup.addAttachmentPoint(m.getAtom(1), 1);
        m.addSgroup(sup, true);
        String mol = MolExporter.exportToFormat(m, "mol");
        String back = molconvert(mol, "mol");
        // SAL lists the group atoms 1–4 (one-based). Bond 4, C–c, is the only bond leaving the
        // group.
        assertTrue(back, back.contains("M  STY  1   1 SUP\nM  SAL   1  4   1   2   3   4\nM  SMT   1 CF3\n"));
        assertTrue(back, back.contains("M  SBL   1  1   4\n"));
        // CXSMILES writes the group's atoms, so plain SMILES shows CF3 as written out.
        assertEquals("c1ccc(cc1)C(F)(F)F", molconvert(molconvert(mol, "cxsmiles"), "smiles"));
    }
    @Test
    public void peptideSequencesExportAsTheyWereImported() throws Exception {
        // peptide:1 writes one-letter codes and peptide:3 three-letter codes.
        assertEquals("ACDE", molconvert("", "peptide:1", "--peptide", "ACDE"));
        assertEquals("AlaCysAspGlu", molconvert("", "peptide:3", "--peptide", "ACDE"));
        // symmetric side chains (Leu, Val) and aromatic ones (Phe, Tyr) are matched once
        assertEquals("GLVFYG", molconvert("", "peptide:1", "--peptide", "GLVFYG"));
        // the residues are L: imported with their centres, and an L-alanine SMILES is recognized
        assertEquals("C[C@@H](C(=O)NCC(=O)O)N[H]", molconvert("", "smiles", "--peptide", "AG"));
        // Recognition works both ways: the SMILES of alanyl-glycine is written back as "AG".
        assertEquals("AG", molconvert("", "peptide:1", "-s", "C[C@H](N)C(=O)NCC(O)=O"));
    }

    @Test
    public void nameExportIsBehindTheStructureToNameLicence() throws Exception {
        try {
            // The licence error reaches the caller wrapped in a RuntimeException whose message
            // names the product.
            molconvert("c1cc2occc2nc1\n", "name");
            org.junit.Assert.fail("named without a licence");
        } catch (RuntimeException ex) {
            assertTrue(ex.getCause() instanceof beldetia.license.LicenseException);
            assertTrue(ex.getMessage().contains("Structure to Name Plugin"));
        }
    }

    @Test
    public void molHandlerMainPrintsTheMrvOfBlankInput() throws Exception {
        // System.err is swapped to capture the output, and restored in finally so that a failure
        // here leaves later tests printing to the console.
        java.io.PrintStream err = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(b, true));
        try {
            beldetia.util.MolHandler.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(b.toString(), b.toString().contains("<molecule molID=\"m1\"><atomArray></atomArray></molecule>"));
    }
}
