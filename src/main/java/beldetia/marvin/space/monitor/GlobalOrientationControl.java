package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GraphicComponent;

import javax.media.opengl.GL2;

/**
 * Turns the component about the screen's axes through the monitor's position: a two-axis drag
 * turns it like a trackball, a one-axis drag about the viewing direction.
 */
public class GlobalOrientationControl extends Control {

    public GlobalOrientationControl(Monitor monitor) {
        super(monitor);
    }

    @Override
    public void control(int d) {
        turn(new float[] {0, 0, d * TURN_PER_PIXEL});
    }

    @Override
    public void control(int dx, int dy) {
        // A horizontal drag turns about the screen's y axis and a vertical drag about its x axis.
        // With y upwards, dy is negated. 100 pixels give 1 radian (about 57°).
        turn(new float[] {-dy * TURN_PER_PIXEL, dx * TURN_PER_PIXEL, 0});
    }

    /**
     * Turns by small angles about the screen axes: the rotation vector is taken into the
     * component's frame and applied as (small) rotations about its x, y and z axes.
     */
    private void turn(float[] screenAngles) {
        GraphicComponent gc = target();
        // The monitor's position is the centre of the turn, so other monitors turn nothing.
        if (gc == null || !(monitor instanceof PositionMonitor))
            return;
        // The rotation is copied so that projecting it into the component's frame leaves the
        // argument unchanged.
        float[] v = screenAngles.clone();
        gc.projectVector(v);
        gc.rotate(v, ((PositionMonitor) monitor).getPosition());
        gc.notifyCoordinateChange();
    }

    @Override
    public void draw(GL2 gl, float[] at, float size) {
        drawRings(gl, at, size, screenAxes());
    }
}
