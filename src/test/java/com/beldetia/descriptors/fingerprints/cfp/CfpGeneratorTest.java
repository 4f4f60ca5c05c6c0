package com.beldetia.descriptors.fingerprints.cfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.unguarded.UnguardedContext;
import com.beldetia.descriptors.metrics.BinaryMetrics;
import com.beldetia.descriptors.metrics.TverskyParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** The chemical hashed fingerprint through the descriptor API: parameters, generator, comparators. */
public class CfpGeneratorTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles);
    }

    @Test
    public void generateCompareAndSerialize() throws Exception {
        // The length must be a multiple of 64; 100 is refused below.
        CfpParameters p = CfpParameters.createNewBuilder().length(512).bondCount(5).bitsPerPattern(2).build();
        CfpGenerator g = p.getDescriptorGenerator();
        assertEquals(512, g.getParameters().getLength());
        Cfp phenol = g.generateDescriptor(mol("Oc1ccccc1"));
        Cfp phenol2 = g.generateDescriptor(mol("Oc1ccccc1"));
        Cfp hexane = g.generateDescriptor(mol("CCCCCC"));
        assertEquals(512, phenol.getLength());
        assertTrue(phenol.getBitCount() > 0);

        CfpComparator tanimoto = g.getDefaultComparator();
        // The same molecule gives the same bit set, so the tolerance is exactly 0.
        assertEquals(0.0, tanimoto.calculateDissimilarity(phenol, phenol2), 0);
        assertEquals(1.0, tanimoto.calculateSimilarity(phenol, phenol2), 0);
        double d = tanimoto.calculateDissimilarity(phenol, hexane);
        assertTrue(d > 0 && d <= 1);
        assertEquals(d, g.getBinaryMetricsComparator(BinaryMetrics.BINARY_TANIMOTO).calculateDissimilarity(phenol, hexane), 0);
        // Tversky with alpha = beta = 1 is Tanimoto
        assertEquals(d, g.getTverskyComparator(TverskyParameters.of(1, 1)).calculateDissimilarity(phenol, hexane), 1e-12);

        // byte and string forms round trip, and byte arrays compare like the descriptors
        byte[] bytes = g.toByteArray(phenol);
        // 512 bits are 64 bytes.
        assertEquals(64, bytes.length);
        BinaryVectorDescriptor back = g.fromByteArray(bytes);
        assertEquals(0.0, tanimoto.calculateDissimilarity(back, phenol), 0);
        assertEquals(g.toString(phenol), g.toString(g.fromString(g.toString(phenol))));
        // Byte arrays give the same value as their descriptors, with no tolerance.
        assertEquals(d, tanimoto.calculateDissimilarity(g.toByteArray(phenol), g.toByteArray(hexane)), 0);

        // the raw form and its calculator give the same value
        @SuppressWarnings("unchecked")
        UnguardedContext<BinaryVectorDescriptor, long[]> raw =
            (UnguardedContext<BinaryVectorDescriptor, long[]>) tanimoto.unguardedContext();
        // The cast makes the raw form long[]: 512 bits are 8 longs.
        assertEquals(d, raw.unguardedComparator().calculateDissimilarity(
            raw.unguardedExtractor().apply(phenol), raw.unguardedExtractor().apply(hexane)), 1e-12);

        // the generator survives serialization
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
            out.writeObject(g);
        }
        CfpGenerator copy = (CfpGenerator) new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray())).readObject();
        // A deserialized generator still reads the original's bytes and matches its own new
        // descriptor at distance 0.
        assertEquals(0.0, copy.getDefaultComparator().calculateDissimilarity(copy.generateDescriptor(mol("Oc1ccccc1")),
            copy.fromByteArray(bytes)), 0);
    }

    @Test
    public void descriptorsOfAnotherGeneratorAreRefused() throws Exception {
        CfpGenerator a = new CfpParameters().getDescriptorGenerator();
        CfpGenerator b = new CfpParameters().getDescriptorGenerator();
        // Each generator gets its own guard object even with equal parameters, which is why the
        // comparison below refuses.
        assertNotEquals(a.getGuardObject(), b.getGuardObject());
        DescriptorComparator<BinaryVectorDescriptor> c = a.getDefaultComparator();
        try {
            c.calculateDissimilarity(a.generateDescriptor(mol("CCO")), b.generateDescriptor(mol("CCO")));
            fail("descriptors of different generators are not compared");
        } catch (IllegalArgumentException expected) {
        }
        try {
            CfpParameters.createNewBuilder().length(100);
            fail("length must be a multiple of 64");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Three bytes are 24 bits, which is no multiple of 64.
            a.fromByteArray(new byte[3]);
            fail("wrong byte count");
        } catch (IllegalArgumentException expected) {
        }
    }
}
