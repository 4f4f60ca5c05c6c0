package com.beldetia.virtuallib.sc.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import com.beldetia.virtuallib.sc.model.sdf.RgDefiniton;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseSdfTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only fragments get a Reactant_ID; the scaffold is passed null and has none.
     */
    private static Molecule withAlias(String smiles, int atom, String alias, String reactantId) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.getAtom(atom).setAliasstr(alias);
        if (reactantId != null) {
            m.setProperty("Reactant_ID", reactantId);
        }
        return m;
    }

    /** A scaffold with R1 and two fragments at Z1. */
    private File library() throws Exception {
        File sdf = tmp.newFile("lib.sdf");
        MolExporter out = new MolExporter(sdf.getPath(), "sdf");
        out.write(withAlias("*c1ccccc1", 0, "R1", null));
        out.write(withAlias("*CCO", 0, "Z1", "A1"));
        out.write(withAlias("*CCN", 0, "Z1", "A2"));
        // close flushes the SDF before ParseSdf reads it.
        out.close();
        return sdf;
    }

    @Test
    public void groupsTheFragmentsOfTheScaffoldsAttachmentPoint() throws Exception {
        File sdf = library();
        String prefix = new File(tmp.getRoot(), "out").getPath();

        ParseSdf.main(new String[] {"-i", sdf.getPath(), "--gout", prefix});

        // This is the file name the test expects from the --gout prefix.
        File group = new File(prefix + "-g0-2-Z1.bin");
        assertTrue(group.exists());
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(group))) {
            RgDefiniton d = (RgDefiniton) in.readObject();
            assertEquals(2, d.getFragments().size());
            // Two fragments of three real atoms each give 6; the * attachment atoms are not
            // counted.
            assertEquals(6, d.getTotalRealAtomCount());
        }
        // Only checks that ConvertGroup reads the group file without throwing.
        ConvertGroup.main(new String[] {"-i", group.getPath()});
    }

    /** Converter reads the library from standard input and prints the candidates ConvertGroup scores. */
    @Test
    public void converterPrintsTheGrowthCandidatesOfConvertGroup() throws Exception {
        File sdf = library();
        String prefix = new File(tmp.getRoot(), "out").getPath();
        ParseSdf.main(new String[] {"-i", sdf.getPath(), "--gout", prefix});
        File sgc = new File(tmp.getRoot(), "sgc.txt");
        // The --sgc file holds ConvertGroup's scored candidates and serves as the expected output
        // of Converter.
        ConvertGroup.main(new String[] {"-i", prefix + "-g0-2-Z1.bin", "--sgc", sgc.getPath()});

        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Converter takes the library from standard input; both streams are restored in
            // finally.
            System.setIn(new FileInputStream(sdf));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            Converter.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        List<String> expected = Files.readAllLines(sgc.toPath());
        // trim drops the final newline, so no empty last line is counted.
        String[] lines = printed.toString("UTF-8").trim().split("\n");
        // The two fragments give exactly one candidate.
        assertEquals(1, expected.size());
        assertEquals(expected.size(), lines.length);
        // the same candidate and score; the new attachment's R number is not compared
        String e = expected.get(0);
        assertEquals(e.substring(0, e.indexOf(" |")), lines[0].substring(0, lines[0].indexOf(" |")));
        assertEquals(e.substring(e.indexOf("reactant")), lines[0].substring(lines[0].indexOf("reactant")));
    }

    /** A duplicate candidate skips only itself: A2's second candidate is still scored. */
    @Test
    public void converterKeepsTheCandidatesAfterADuplicate() throws Exception {
        File sdf = tmp.newFile("dup.sdf");
        MolExporter w = new MolExporter(sdf.getPath(), "sdf");
        w.write(withAlias("*c1ccccc1", 0, "R1", null));
        String[] frags = {"*C(C)C", "*C(C)CO", "*CC", "*C(O)C"};
        for (int i = 0; i < frags.length; i++) {
            w.write(withAlias(frags[i], 0, "Z1", "A" + (i + 1)));
        }
        w.close();
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new FileInputStream(sdf));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            Converter.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String[] lines = printed.toString("UTF-8").trim().split("\n");
        // Four fragments give two printed lines; the second must come from A2.
        assertEquals(2, lines.length);
        assertTrue(lines[1], lines[1].contains("reactant A2"));
    }
}
