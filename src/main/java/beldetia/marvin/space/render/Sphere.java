package beldetia.marvin.space.render;

import java.nio.DoubleBuffer;

/**
 * A sphere surface as one triangle strip (bands of latitude joined end to end), with the normal of each
 * vertex; used for outlines such as a cell's bounding sphere.
 */
public class Sphere {

    private final int precision;
    private double radius = 1;
    private float[] center = {0, 0, 0};
    private DoubleBuffer vertices;
    private DoubleBuffer normals;

    /** @param precision the number of steps of latitude and of longitude */
    public Sphere(int precision) {
        // Precision is never below 4.
        this.precision = Math.max(4, precision);
    }

    public void setRadius(double r) {
        radius = r;
    }

    public void setCenter(float[] c) {
        // The centre is cloned, so later changes to the caller's array take no effect.
        center = c.clone();
    }

    /** The vertices of the strip: two per longitude step and band. */
    public int getVertexCount() {
        // There are precision bands, each with precision + 1 longitude steps of two vertices, e.g.
        // precision 8 gives 8 × 9 × 2 = 144.
        return precision * (precision + 1) * 2;
    }

    /** Builds the strip for the current radius and center. */
    public void create() {
        vertices = DoubleBuffer.allocate(getVertexCount() * 3);
        normals = DoubleBuffer.allocate(getVertexCount() * 3);
        for (int j = 0; j < precision; j++) {
            // Theta runs from 0 at the +z pole to π at the -z pole.
            double t0 = Math.PI * j / precision;
            double t1 = Math.PI * (j + 1) / precision;
            // The loop is inclusive, so phi = 2π repeats phi = 0 and closes the band.
            for (int i = 0; i <= precision; i++) {
                double p = 2 * Math.PI * i / precision;
                vertex(t0, p);
                vertex(t1, p);
            }
        }
        // The buffers are rewound so readers start at the first vertex.
        vertices.rewind();
        normals.rewind();
    }

    private void vertex(double theta, double phi) {
        double x = Math.sin(theta) * Math.cos(phi);
        double y = Math.sin(theta) * Math.sin(phi);
        double z = Math.cos(theta);
        // The normal is the unit direction before scaling, so it does not depend on radius or
        // centre.
        normals.put(x).put(y).put(z);
        vertices.put(center[0] + radius * x).put(center[1] + radius * y).put(center[2] + radius * z);
    }

    /** x, y, z of each vertex (after {@link #create()}). */
    public DoubleBuffer getVertices() {
        return vertices;
    }

    /** The unit normal of each vertex (after {@link #create()}). */
    public DoubleBuffer getNormals() {
        return normals;
    }
}
