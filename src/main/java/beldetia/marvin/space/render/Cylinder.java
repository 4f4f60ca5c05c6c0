package beldetia.marvin.space.render;

import javax.media.opengl.GL2;

/**
 * A lit cylinder (or cone, when the top radius is 0) along the z axis from 0 to its length. It can be
 * compiled into a display list, or drawn between two points.
 */
public class Cylinder {

    private final int precision;
    private final double length;
    private final double baseRadius;
    private final double topRadius;

    Cylinder(int precision, double length, double baseRadius, double topRadius) {
        // Fewer than 3 sides would not enclose anything.
        this.precision = Math.max(3, precision);
        this.length = length;
        this.baseRadius = baseRadius;
        this.topRadius = topRadius;
    }

    private void emit(GL2 gl) {
        // Slope is the radius lost per unit of length, which tilts the side normal towards +z. For
        // a cone with length 4r, slope is 0.25, nr is about 0.970 and nz about 0.243.
        double slope = (baseRadius - topRadius) / length;
        double nz = slope / Math.sqrt(1 + slope * slope);
        double nr = 1 / Math.sqrt(1 + slope * slope);
        gl.glBegin(GL2.GL_QUAD_STRIP);
        // The loop runs to precision inclusive, repeating angle 0 at 2π so the strip closes.
        for (int i = 0; i <= precision; i++) {
            double a = 2 * Math.PI * i / precision;
            double c = Math.cos(a);
            double s = Math.sin(a);
            gl.glNormal3d(nr * c, nr * s, nz);
            gl.glVertex3d(topRadius * c, topRadius * s, length);
            gl.glVertex3d(baseRadius * c, baseRadius * s, 0);
        }
        gl.glEnd();
    }

    /** Compiles the shape into the display list. */
    public void generateRendererDisplayList(int list, GL2 gl) {
        gl.glNewList(list, GL2.GL_COMPILE);
        emit(gl);
        gl.glEndList();
    }

    /** Draws the shape from point {@code from} to point {@code to} (its length scaled to their distance). */
    public void draw(GL2 gl, float[] from, float[] to) {
        double dx = to[0] - from[0];
        double dy = to[1] - from[1];
        double dz = to[2] - from[2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident points draw nothing.
        if (d == 0) {
            return;
        }
        gl.glPushMatrix();
        gl.glTranslatef(from[0], from[1], from[2]);
        // turn +z onto the direction: about the axis z x dir by the angle between them
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dz / d))));
        // The axis z × dir = (-dy, dx, 0) vanishes along z. Then the shape is turned 180° about x
        // when pointing down, and left as it is when pointing up.
        if (dx == 0 && dy == 0) {
            if (dz < 0) {
                gl.glRotated(180, 1, 0, 0);
            }
        } else {
            gl.glRotated(angle, -dy, dx, 0);
        }
        // Only z is scaled, so the radius stays, e.g. length 1 and d = 3.5 give a z scale of 3.5.
        gl.glScaled(1, 1, d / length);
        emit(gl);
        gl.glPopMatrix();
    }
}
