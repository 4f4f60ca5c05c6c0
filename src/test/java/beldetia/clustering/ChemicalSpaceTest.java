package beldetia.clustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** A chemical space read from a stream: IDs, fingerprint words, weighted coordinates, inverted file. */
public class ChemicalSpaceTest {

    @Test
    public void spaceReadFromStream() throws Exception {
        // Each line is an ID, two 32-bit words of the 64-bit fingerprint, then one coordinate:
        // compound 7 has bits 0 and 1, compound 8 bit 0 only.
        String data = "7 3 0 1.5\n8 1 0 0.5\n";
        SpaceInputStream in = new SpaceInputStream(new ByteArrayInputStream(data.getBytes("UTF-8")));
        // 64-bit fingerprints, one coordinate weighted 4 (scaled by 2), fingerprint weight 1
        ChemicalSpace space = in.loadSpace(64, 1, new float[] {1, 4}, true);
        assertEquals(2, space.size());
        assertEquals(8, space.get(1).getId());
        // The stored coordinate is already scaled: 1.5 times 2 gives 3.0, and 8's 0.5 becomes 1.0.
        assertEquals(3.0f, space.get(0).getCoordinates()[0], 1e-6);
        space.prepareInvertedFile();
        assertArrayEquals(new int[] {0, 1}, space.getCompoundsWithBit(0));
        assertArrayEquals(new int[] {0}, space.getCompoundsWithBit(1));
        // A bit no compound sets gives an empty array, not null.
        assertArrayEquals(new int[0], space.getCompoundsWithBit(40));
        // Tanimoto 1/2 gives 0.5, the coordinates are 2 apart
        assertEquals(2.5f, space.dissimilarity(0, 1), 1e-6);
    }

    @Test
    public void nearestNeighbourFileLinksCompounds() throws Exception {
        // After each ID come its neighbours as 1-based line positions: 11's 2 and 3 point to 12
        // and 13.
        String data = "11 2 3\n12 1\n13 1 2\n";
        ChemicalSpace space = new SpaceInputStream(new ByteArrayInputStream(data.getBytes("UTF-8")))
                .loadSpaceFromNNeibFile();
        assertEquals(3, space.size());
        assertEquals(13, space.get(2).getId());
        assertEquals(2, space.get(0).neighbours().size());
        assertEquals(12, space.get(0).neighbours().get(0).getId());
    }
}
