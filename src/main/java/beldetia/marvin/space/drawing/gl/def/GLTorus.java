package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

/**
 * A torus around the z axis (the ring drawn inside aromatic rings): a tube of radius r2 around a circle
 * of radius r1, made of triangles.
 */
public class GLTorus extends GLSolid implements IDrawable {

    private final float r1;
    private final float r2;
    private final int sides;
    private final int rings;

    /**
     * @param sides the faces around the tube
     * @param rings the sections around the main circle
     */
    public GLTorus(float r1, float r2, int sides, int rings) {
        this.r1 = r1;
        this.r2 = r2;
        this.sides = Math.max(3, sides);
        this.rings = Math.max(3, rings);
    }

    @Override
    public int getVertexCount() {
        // Two triangles, six vertices, per side and section, so AromaticRings' 20 by 10 gives
        // 1200.
        return sides * rings * 6;
    }

    @Override
    protected void createGeometry() {
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < sides; j++) {
                // An index equal to rings or sides gives angle 2π, the same points as 0, which
                // closes the seams.
                vertex(i, j);
                vertex(i + 1, j);
                vertex(i + 1, j + 1);
                vertex(i, j);
                vertex(i + 1, j + 1);
                vertex(i, j + 1);
            }
        }
    }

    private void vertex(int ring, int side) {
        double u = 2 * Math.PI * ring / rings;
        double v = 2 * Math.PI * side / sides;
        // The normal is the unit direction from the tube's centre circle to the point.
        double nx = Math.cos(v) * Math.cos(u);
        double ny = Math.cos(v) * Math.sin(u);
        double nz = Math.sin(v);
        put((r1 + r2 * Math.cos(v)) * Math.cos(u), (r1 + r2 * Math.cos(v)) * Math.sin(u), r2 * nz, nx, ny, nz);
    }
}
