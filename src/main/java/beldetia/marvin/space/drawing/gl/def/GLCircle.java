package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import javax.media.opengl.GL;

/** A circle of the given radius in the xy plane, drawn as an unlit line loop. */
public class GLCircle extends GLLine implements IDrawable {

    /** @param segments the number of straight pieces */
    public GLCircle(float radius, int segments) {
        // At least three points, so the loop encloses an area.
        super(points(radius, Math.max(3, segments)));
    }

    private static float[] points(float r, int n) {
        float[] p = new float[n * 3];
        for (int i = 0; i < n; i++) {
            // Four segments of radius 1 give (1,0), (0,1), (-1,0), (0,-1). z stays 0, and the loop
            // closes back to the first point.
            double a = 2 * Math.PI * i / n;
            p[3 * i] = (float) (r * Math.cos(a));
            p[3 * i + 1] = (float) (r * Math.sin(a));
        }
        return p;
    }

    @Override
    public int getElementType() {
        return GL.GL_LINE_LOOP;
    }
}
