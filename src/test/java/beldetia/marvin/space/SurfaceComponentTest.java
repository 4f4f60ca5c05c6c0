package beldetia.marvin.space;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The triangles of a surface given by vertices and triangles. */
public class SurfaceComponentTest {

    /** One-based triangle indices are all made zero-based, as drawing does before it starts. */
    @Test
    public void oneBasedTrianglesAreShiftedWhole() throws Exception {
        SurfaceComponent s = new SurfaceComponent(4, 2);
        s.putTriangle(1, 2, 3);
        s.putTriangle(2, 3, 4);
        Method tidy = SurfaceComponent.class.getDeclaredMethod("tidyIndices");
        tidy.setAccessible(true);
        tidy.invoke(s);
        assertArrayEquals(new int[] {0, 1, 2, 1, 2, 3}, s.getPrimitives());
    }
}
