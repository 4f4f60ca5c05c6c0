package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

/**
 * A sphere around the origin made of triangles between circles of latitude and longitude (the
 * precision is the number of steps of each).
 */
public class GLUniformSphere extends GLSolid implements IDrawable, Cloneable {

    private final float radius;
    private final int precision;

    public GLUniformSphere(float radius, int precision) {
        this.radius = radius;
        this.precision = Math.max(4, precision);
    }

    @Override
    public int getVertexCount() {
        return precision * precision * 6;
    }

    @Override
    protected void createGeometry() {
        for (int j = 0; j < precision; j++) {
            double t0 = Math.PI * j / precision;
            double t1 = Math.PI * (j + 1) / precision;
            for (int i = 0; i < precision; i++) {
                double p0 = 2 * Math.PI * i / precision;
                double p1 = 2 * Math.PI * (i + 1) / precision;
                vertex(t0, p0);
                vertex(t1, p0);
                vertex(t1, p1);
                vertex(t0, p0);
                vertex(t1, p1);
                vertex(t0, p1);
            }
        }
    }

    private void vertex(double theta, double phi) {
        double x = Math.sin(theta) * Math.cos(phi);
        double y = Math.sin(theta) * Math.sin(phi);
        double z = Math.cos(theta);
        put(radius * x, radius * y, radius * z, x, y, z);
    }

    /** A sphere of the same size sharing the built surface, with its own colour and selection. */
    @Override
    public GLUniformSphere clone() {
        try {
            GLUniformSphere s = (GLUniformSphere) super.clone();
            s._color = _color.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
