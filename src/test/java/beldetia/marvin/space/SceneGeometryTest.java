package beldetia.marvin.space;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneGeometryTest {

    @Test
    public void boundingBoxGrowsAroundPointsAndBoxesAndFitsASphere() {
        BoundingBox bb = new BoundingBox();
        // A box that was never grown has radius 0 and holds no point, not even the origin.
        bb.ready();
        assertEquals(0, bb.getBoundingRadius(), 0);
        assertFalse(bb.contains(0, 0, 0));

        // Growing to (0,0,0) and (2,4,4) gives the midpoint (1,2,2) as centre. The diagonal is
        // sqrt(4+16+16) = 6.
        bb.setWithCondition(0.0, 0.0, 0.0);
        bb.setWithCondition(2.0, 4.0, 4.0);
        // ready() runs again after growing and before the centre and radius are read.
        bb.ready();
        assertArrayEquals(new float[] {1, 2, 2}, bb.getBoundingCenter(), 1e-6f);
        assertEquals(3.0, bb.getBoundingRadius(), 1e-6); // half of the 6 long diagonal
        assertTrue(bb.contains(1f, 1f, 1f));
        assertFalse(bb.contains(3f, 1f, 1f));

        BoundingBox all = new BoundingBox();
        all.setWithCondition(new BoundingBox()); // an empty box adds nothing
        all.setWithCondition(bb);
        all.setWithCondition(-2f, 0f, 0f);
        // extend(1) pushes every side out by 1: minx goes from -2 to -3 and maxz from 4 to 5.
        all.extend(1f);
        assertEquals(-3f, all.minx(), 0);
        assertEquals(5f, all.maxz(), 0);

        // The shift moves the bounds and the centre alike: x runs from -3..3 to -2..4, so the
        // centre x is 1.
        all.translate(new float[] {1, 0, 0});
        assertEquals(-2f, all.minx(), 0);
        assertEquals(1f, all.getBoundingCenter()[0], 1e-6f);
    }

    @Test
    public void objectIdsCompareByCellComponentAndPart() {
        // The two-argument id has part -1, so it equals and hashes like the explicit -1. Part 0 is
        // a different id.
        assertEquals(new UOID(1, 2), new UOID(1, 2, -1));
        assertEquals(new UOID(1, 2).hashCode(), new UOID(1, 2, -1).hashCode());
        assertNotEquals(new UOID(1, 2), new UOID(1, 2, 0));
        UOID id = new UOID(0, -1);
        id.setComponentIndex(3);
        assertEquals("0 3 -1", id.toString());
    }

    @Test
    public void coloursConvertBetweenAwtFloatAndByteRange() {
        // 0.5 * 255 = 127.5 rounds to 128. Values above 1 or below 0 clamp to 255 and 0.
        assertArrayEquals(new short[] {255, 128, 0}, Utils.toByteColor(new float[] {1f, 0.5f, 0f}));
        assertArrayEquals(new short[] {255, 0, 0}, Utils.toByteColor(new float[] {1.5f, -1f, 0f}));
        java.awt.Color c = new java.awt.Color(10, 200, 30);
        assertEquals(c, Utils.toColor(Utils.fromColor(c)));
        // A colour built from floats is opaque.
        assertEquals(255, Utils.toColor(new float[] {0f, 0f, 1f}).getAlpha());
    }
}
