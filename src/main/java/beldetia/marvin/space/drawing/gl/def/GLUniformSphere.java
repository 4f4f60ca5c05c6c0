package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

/**
 * A sphere around the origin made of triangles: an octahedron whose faces are split into four
 * {@code precision} times, the new corners pushed out onto the sphere (precision 0 is the
 * octahedron, 3 gives 512 triangles, 5 gives 8192).
 */
public class GLUniformSphere extends GLSolid implements IDrawable, Cloneable {

    private static final double[][] OCTAHEDRON = {
        {1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {-1, 0, 0}, {0, -1, 0}, {0, 0, -1}
    };
    /**
     * Each face is wound counterclockwise seen from outside, and subdivide keeps that order in all
     * four parts.
     */
    private static final int[][] FACES = {
        {0, 1, 2}, {1, 3, 2}, {3, 4, 2}, {4, 0, 2}, {1, 0, 5}, {3, 1, 5}, {4, 3, 5}, {0, 4, 5}
    };

    private final float radius;
    private final int precision;

    public GLUniformSphere(float radius, int precision) {
        this.radius = radius;
        // Clamped to 0..7. At 7 the sphere already has 24 << 14 = 393216 vertices.
        this.precision = Math.max(0, Math.min(7, precision));
    }

    @Override
    public int getVertexCount() {
        // 8 faces of 3 vertices, times 4 per level, so precision 3 gives 1536.
        return 24 << (2 * precision);
    }

    @Override
    protected void createGeometry() {
        for (int[] f : FACES)
            subdivide(OCTAHEDRON[f[0]], OCTAHEDRON[f[1]], OCTAHEDRON[f[2]], precision);
    }

    private void subdivide(double[] a, double[] b, double[] c, int depth) {
        if (depth == 0) {
            vertex(a);
            vertex(b);
            vertex(c);
            return;
        }
        double[] ab = mid(a, b), bc = mid(b, c), ca = mid(c, a);
        subdivide(a, ab, ca, depth - 1);
        subdivide(ab, b, bc, depth - 1);
        subdivide(ca, bc, c, depth - 1);
        subdivide(ab, bc, ca, depth - 1);
    }

    /** The point of the unit sphere halfway between two of its points. */
    private static double[] mid(double[] p, double[] q) {
        // Never zero, because two corners of one face are never opposite points.
        double x = p[0] + q[0], y = p[1] + q[1], z = p[2] + q[2];
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / l, y / l, z / l};
    }

    private void vertex(double[] n) {
        // On the unit sphere the point is its own normal.
        put(radius * n[0], radius * n[1], radius * n[2], n[0], n[1], n[2]);
    }

    /** A sphere of the same size sharing the built surface, with its own colour and selection. */
    @Override
    public GLUniformSphere clone() {
        try {
            GLUniformSphere s = (GLUniformSphere) super.clone();
            s._color = _color.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
