package beldetia.marvin.space.render;

import javax.media.opengl.GL2;

/** A lit sphere of a radius and precision that can be compiled into a display list. */
public class UniformSphere {

    private final Sphere sphere;

    UniformSphere(int precision, float radius) {
        sphere = new Sphere(precision);
        sphere.setRadius(radius);
        // The radius must be set before create, which bakes it into the vertices.
        sphere.create();
    }

    /** Compiles the sphere (around the origin) into the display list. */
    public void generateRendererDisplayList(int list, GL2 gl) {
        gl.glNewList(list, GL2.GL_COMPILE);
        // Rewinding the buffers lets each compile read from the start, even after an earlier
        // compile has consumed them.
        sphere.getNormals().rewind();
        sphere.getVertices().rewind();
        gl.glBegin(GL2.GL_TRIANGLE_STRIP);
        for (int i = 0; i < sphere.getVertexCount(); i++) {
            // Java evaluates the arguments left to right, so the three get calls yield x, y and z
            // in order.
            gl.glNormal3d(sphere.getNormals().get(), sphere.getNormals().get(), sphere.getNormals().get());
            gl.glVertex3d(sphere.getVertices().get(), sphere.getVertices().get(), sphere.getVertices().get());
        }
        gl.glEnd();
        gl.glEndList();
    }
}
