package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GraphicComponent;

import javax.media.opengl.GL2;

/** Moves the component along its own x and y axes (two axes) or its z axis (one axis). */
public class LocalLocationControl extends Control {

    public LocalLocationControl(Monitor monitor) {
        super(monitor);
    }

    @Override
    public void control(int d) {
        // The shift is not projected, so it is taken along the component's own axes. 20 pixels
        // give 1 Å.
        move(new float[] {0, 0, d * SHIFT_PER_PIXEL});
    }

    @Override
    public void control(int dx, int dy) {
        move(new float[] {dx * SHIFT_PER_PIXEL, dy * SHIFT_PER_PIXEL, 0});
    }

    private void move(float[] v) {
        GraphicComponent gc = target();
        if (gc != null)
            gc.translate(v);
    }

    @Override
    public void draw(GL2 gl, float[] at, float size) {
        // The handle is drawn along the unit axes, which are the component's own axes.
        drawAxes(gl, at, size, WORLD_AXES);
    }
}
