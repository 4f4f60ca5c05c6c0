package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GraphicComponent;

import javax.media.opengl.GL2;

/** Moves the component in the plane of the screen (two axes) or towards the viewer (one axis). */
public class GlobalLocationControl extends Control {

    public GlobalLocationControl(Monitor monitor) {
        super(monitor);
    }

    @Override
    public void control(int d) {
        // A one-axis drag moves along the screen's depth axis, and 20 pixels give 1 Å.
        move(0, 0, d * SHIFT_PER_PIXEL);
    }

    @Override
    public void control(int dx, int dy) {
        move(dx * SHIFT_PER_PIXEL, dy * SHIFT_PER_PIXEL, 0);
    }

    private void move(float x, float y, float z) {
        GraphicComponent gc = target();
        if (gc == null)
            return;
        float[] v = {x, y, z};
        // The screen-frame shift is projected into the component's frame, so the motion follows
        // the screen whatever the component's orientation.
        gc.projectVector(v);
        gc.translate(v);
    }

    @Override
    public void draw(GL2 gl, float[] at, float size) {
        drawAxes(gl, at, size, screenAxes());
    }
}
