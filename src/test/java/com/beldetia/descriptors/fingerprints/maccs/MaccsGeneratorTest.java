package com.beldetia.descriptors.fingerprints.maccs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import com.beldetia.descriptors.metrics.BinaryMetrics;

import org.junit.Test;

/** MACCS keys through the descriptor API, and the SMARTS piece splitting of generic queries. */
public class MaccsGeneratorTest {

    @Test
    public void keysOfSimpleMolecules() throws Exception {
        MaccsGenerator g = new MaccsParameters().getDescriptorGenerator();
        Maccs benzene = g.generateDescriptor(MolImporter.importMol("c1ccccc1"));
        Maccs hexane = g.generateDescriptor(MolImporter.importMol("CCCCCC"));
        assertEquals(192, benzene.getLength());
        // key 163: six-membered ring (bit 162); key 162: aromatic (bit 161)
        assertTrue(benzene.get(162));
        assertTrue(benzene.get(161));
        assertFalse(hexane.get(162));
        MaccsComparator c = g.getBinaryMetricsComparator(BinaryMetrics.BINARY_TANIMOTO);
        // The Kekulé and the aromatic SMILES of benzene must give identical keys.
        assertEquals(0.0, c.calculateDissimilarity(benzene, g.generateDescriptor(MolImporter.importMol("C1=CC=CC=C1"))), 0);
        assertTrue(c.calculateDissimilarity(benzene, hexane) > 0);
    }

    @Test
    public void genericQueriesSplitAtTopLevelDots() {
        assertArrayEquals(new String[] {"[#6]~[#7]", "[O;H1]"}, SmaInterpreter.getPieces("[#6]~[#7].[O;H1]"));
        // A dot inside parentheses is not top level, so the query stays in one piece.
        assertArrayEquals(new String[] {"C(.C)N"}, SmaInterpreter.getPieces("C(.C)N"));
        // With no dot there is a single piece.
        assertArrayEquals(new String[] {"c1ccccc1"}, SmaInterpreter.getPieces("c1ccccc1"));
    }
}
