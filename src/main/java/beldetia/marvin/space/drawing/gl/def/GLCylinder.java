package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

/**
 * The side wall of a cylinder along the z axis from 0 to its length (bonds and sticks scale a unit
 * cylinder to their length), made of triangles.
 */
public class GLCylinder extends GLSolid implements IDrawable {

    private final float radius;
    private final float length;
    private final int slices;
    private final int stacks;

    /**
     * @param slices the number of faces around the axis
     * @param stacks the number of sections along the axis
     */
    public GLCylinder(float radius, float length, int slices, int stacks) {
        this.radius = radius;
        this.length = length;
        // At least three faces around and one section along, so the wall is closed.
        this.slices = Math.max(3, slices);
        this.stacks = Math.max(1, stacks);
    }

    @Override
    public int getVertexCount() {
        // Two triangles of three unshared vertices per face and section, so 20 slices and 1 stack
        // give 120. This must match the puts in createGeometry.
        return slices * stacks * 6;
    }

    @Override
    protected void createGeometry() {
        for (int k = 0; k < stacks; k++) {
            double z0 = length * k / stacks;
            double z1 = length * (k + 1) / stacks;
            for (int i = 0; i < slices; i++) {
                double a0 = 2 * Math.PI * i / slices;
                double a1 = 2 * Math.PI * (i + 1) / slices;
                double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
                // Radial normals (cos, sin, 0) shade the wall smoothly. The ends are left open.
                put(radius * c0, radius * s0, z0, c0, s0, 0);
                put(radius * c1, radius * s1, z0, c1, s1, 0);
                put(radius * c1, radius * s1, z1, c1, s1, 0);
                put(radius * c0, radius * s0, z0, c0, s0, 0);
                put(radius * c1, radius * s1, z1, c1, s1, 0);
                put(radius * c0, radius * s0, z1, c0, s0, 0);
            }
        }
    }
}
