package com.beldetia.overlap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;

import com.beldetia.calculations.common.ProgressObservers;
import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.fingerprints.cfp.CfpGenerator;
import com.beldetia.descriptors.fingerprints.cfp.CfpParameters;
import com.beldetia.overlap.context.OverlapAnalysisContext;
import com.beldetia.overlap.io.IndexProjector;
import com.beldetia.overlap.persistence.serialization.Deserializer;
import com.beldetia.overlap.persistence.storage.DescriptorContainer;
import com.beldetia.overlap.storage.PagedDescriptorStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** Descriptors stored in pages, written with their analysis context and read back for brute force overlap. */
public class DescriptorContainerTest {

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Test
    public void writeReadAndCompare() throws Exception {
        CfpGenerator g = new CfpParameters().getDescriptorGenerator();
        OverlapAnalysisContext context = OverlapAnalysisContext.initial(g);
        // The storage comes from the same context that is written with it, so read-back queries
        // are transformed the same way as the stored descriptors.
        PagedDescriptorStorage<BinaryVectorDescriptor> storage = context.createEmptyStorage();
        String[] smiles = {"CCO", "c1ccccc1O", "CCN", "CCCCCC"};
        for (String s : smiles) {
            storage.add(g.generateDescriptor(MolImporter.importMol(s)));
        }
        assertEquals(4, storage.size());

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(buf)) {
            DescriptorContainer.write(storage, 2, context, new IndexProjector(new int[] {0, 1, 2, 3}), oos,
                ProgressObservers.nullProgressObserver());
        }
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray()));
        // The stream holds a Deserializer object first and then the data it reads, so the reads
        // must come in this order.
        Deserializer<DescriptorContainer> d = (Deserializer<DescriptorContainer>) ois.readObject();
        DescriptorContainer c = d.deserialize(ois, ProgressObservers.nullProgressObserver());
        assertEquals(4, c.getDescriptors().getStorage().size());
        assertEquals(2, c.getIndexProjector().project(2));
        assertTrue(c.toMultilineString().contains("Descriptor count: 4"));

        // ethanol is closest to itself (Tanimoto dissimilarity 0)
        Object query = c.getContext().transformMolecule(MolImporter.importMol("OCC"));
        // The query is "OCC", not the stored "CCO", so a dissimilarity of 0 at index 0 shows a
        // match by structure rather than by SMILES text.
        double[] dis = c.getDescriptors().dissimilarities((java.io.Serializable) query);
        assertEquals(0.0, dis[0], 0);
        // Strictly positive, because none of the other three molecules is ethanol.
        for (int i = 1; i < dis.length; i++) {
            assertTrue(dis[i] > 0);
        }
    }
}
