package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GraphicComponent;

import javax.media.opengl.GL2;

/**
 * Resizes the component: a two-axis drag scales its x and y extent separately, a one-axis drag
 * scales it evenly (1% per pixel).
 */
public class ResizeControl extends Control {

    public ResizeControl(Monitor monitor) {
        super(monitor);
    }

    @Override
    public void control(int d) {
        double f = factor(d);
        resize(f, f, f);
    }

    @Override
    public void control(int dx, int dy) {
        // A two-axis drag leaves z unchanged.
        resize(factor(dx), factor(dy), 1);
    }

    private static double factor(int pixels) {
        // The scale changes by 1% per pixel, with a floor of 0.1 so a drag cannot collapse or flip
        // the component. For example, +20 gives 1.2, -50 gives 0.5, and -95 gives 0.1.
        return Math.max(0.1, 1 + pixels * 0.01);
    }

    private void resize(double x, double y, double z) {
        GraphicComponent gc = target();
        if (gc == null)
            return;
        gc.resize(x, y, z);
        // This tells the monitors watching the component that it changed.
        gc.notifyCoordinateChange();
    }

    @Override
    public void draw(GL2 gl, float[] at, float size) {
        // This draws a square of side size centred on the handle, in its z plane.
        float s = size / 2;
        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex3f(at[0] - s, at[1] - s, at[2]);
        gl.glVertex3f(at[0] + s, at[1] - s, at[2]);
        gl.glVertex3f(at[0] + s, at[1] + s, at[2]);
        gl.glVertex3f(at[0] - s, at[1] + s, at[2]);
        gl.glEnd();
        drawAxes(gl, at, size, WORLD_AXES);
    }
}
