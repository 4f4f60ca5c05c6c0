package com.beldetia.search.mcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The mcs program as a user starts it: phenol against o-toluic acid share the benzene ring.
 */
public class McsApplicationTest {

    @Test
    public void printsTheCommonRingOfPhenolAndToluicAcid() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main prints to System.out, so output is captured here; finally restores it even when
        // main throws.
        PrintStream saved = System.out;
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            McsApplication.main(new String[] {"-q", "Oc1ccccc1", "-t", "Cc1ccccc1C(=O)O"});
        } finally {
            System.setOut(saved);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        // Labels are padded to a fixed column, so the spaces are part of the expected text.
        assertTrue(out, out.contains("MCS:                c1ccccc1"));
        assertTrue(out, out.contains("Atom count:         6"));
        assertTrue(out, out.contains("Bond count:         6"));
        assertTrue(out, out.contains("Fragment count:     1"));
        // 6 atoms + 6 bonds common, of 14 and 20: 12 / (14 + 20 - 12)
        assertTrue(out, out.contains("Similarity score:   0.5455"));
    }

    @Test
    public void readsTheTargetsOfAFileNamedWithT() throws Exception {
        // A -t value that names an existing file is read as targets, one SMILES per line.
        File targets = File.createTempFile("targets", ".smi");
        targets.deleteOnExit();
        Files.write(targets.toPath(), "c1ccccc1CCO\nc1ccccc1CC(=O)O\n".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            McsApplication.main(new String[] {"-q", "c1ccccc1CC", "-t", targets.getPath()});
        } finally {
            System.setOut(saved);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        // Targets are printed numbered and in canonical form, not as they were typed.
        assertTrue(out, out.contains("Target   1:         c1ccc(cc1)CCO"));
        assertTrue(out, out.contains("Target   2:         c1ccc(cc1)CC(=O)O"));
        // split with limit -1 keeps a trailing empty piece, so 3 pieces means exactly two MCS
        // lines, one per target.
        assertEquals(out, 3, out.split("MCS:                CCc1ccccc1", -1).length);
    }

    @Test
    public void acceptsTheDocumentedShortFormOfNormalMode() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // "n" must be accepted as the value of -x.
            McsApplication.main(new String[] {"-q", "Oc1ccccc1", "-t", "Cc1ccccc1", "-x", "n"});
        } finally {
            System.setOut(saved);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out, out.contains("MCS:                c1ccccc1"));
    }
}
