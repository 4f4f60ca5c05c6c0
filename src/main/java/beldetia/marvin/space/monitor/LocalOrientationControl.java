package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GraphicComponent;

import javax.media.opengl.GL2;

/**
 * Turns the component about its own x and y axes (two axes) or its z axis (one axis), through the
 * monitor's position.
 */
public class LocalOrientationControl extends Control {

    public LocalOrientationControl(Monitor monitor) {
        super(monitor);
    }

    @Override
    public void control(int d) {
        turn(new float[] {0, 0, d * TURN_PER_PIXEL});
    }

    @Override
    public void control(int dx, int dy) {
        // This uses the same drag-to-angle mapping as the global turn, but the angles are not
        // projected, so the component turns about its own axes. 100 pixels give 1 radian.
        turn(new float[] {-dy * TURN_PER_PIXEL, dx * TURN_PER_PIXEL, 0});
    }

    private void turn(float[] angles) {
        GraphicComponent gc = target();
        // The monitor's position is the centre of the turn, so other monitors turn nothing.
        if (gc == null || !(monitor instanceof PositionMonitor))
            return;
        gc.rotate(angles, ((PositionMonitor) monitor).getPosition());
        gc.notifyCoordinateChange();
    }

    @Override
    public void draw(GL2 gl, float[] at, float size) {
        drawRings(gl, at, size, WORLD_AXES);
    }
}
