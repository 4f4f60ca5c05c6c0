package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicComponent;

import javax.media.opengl.GL2;

/**
 * How a {@link PositionMonitor} turns mouse motion into a change of its component: a move, a turn
 * or a resize, about the screen's axes (global) or the component's own (local). Two-axis motion
 * comes from a Ctrl-drag, one-axis motion (along the depth axis) from a Ctrl+Shift-drag. A control
 * also draws the handle the user sees at the monitor's position.
 */
public abstract class Control {
    /** Ångström per pixel of mouse motion. */
    protected static final float SHIFT_PER_PIXEL = 0.05f;
    /** Radians per pixel of mouse motion. */
    protected static final float TURN_PER_PIXEL = 0.01f;

    protected final Monitor monitor;

    protected Control(Monitor monitor) {
        this.monitor = monitor;
    }

    /** The component being controlled, or null. */
    protected GraphicComponent target() {
        return monitor.getComponent();
    }

    /** Applies a one-axis motion of the given pixels. */
    public abstract void control(int d);

    /** Applies a two-axis motion of the given pixels (y upwards). */
    public abstract void control(int dx, int dy);

    /** Draws the handle at the given point with arms of the given length. */
    public abstract void draw(GL2 gl, float[] at, float size);

    /** The screen's x, y and z axes in the target's frame (unit vectors). */
    protected float[][] screenAxes() {
        // New arrays are built on every call because projectVector changes them in place. Without
        // a target, the screen axes are returned unchanged as the unit axes.
        float[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        GraphicComponent gc = target();
        if (gc != null) {
            for (float[] a : axes)
                gc.projectVector(a);
        }
        return axes;
    }

    /** Three coloured arms (x red, y green, z blue) from a point along the given axes. */
    protected static void drawAxes(GL2 gl, float[] at, float size, float[][] axes) {
        // glColor3bv takes signed bytes per channel.
        byte[][] colors = {Colors.red, Colors.green, Colors.blue};
        gl.glBegin(GL2.GL_LINES);
        for (int i = 0; i < 3; i++) {
            gl.glColor3bv(colors[i], 0);
            gl.glVertex3f(at[0], at[1], at[2]);
            gl.glVertex3f(at[0] + size * axes[i][0], at[1] + size * axes[i][1], at[2] + size * axes[i][2]);
        }
        gl.glEnd();
    }

    /** Three coloured rings about the given axes. */
    protected static void drawRings(GL2 gl, float[] at, float size, float[][] axes) {
        byte[][] colors = {Colors.red, Colors.green, Colors.blue};
        for (int i = 0; i < 3; i++) {
            // Ring i lies in the plane of the other two axes, so it circles axis i. For example,
            // ring 0 (red) is spanned by the y and z axes.
            float[] u = axes[(i + 1) % 3];
            float[] v = axes[(i + 2) % 3];
            gl.glColor3bv(colors[i], 0);
            gl.glBegin(GL2.GL_LINE_LOOP);
            // Each ring has 36 points, π/18 (10°) apart.
            for (int k = 0; k < 36; k++) {
                double t = Math.PI * k / 18;
                float c = (float) (size * Math.cos(t));
                float s = (float) (size * Math.sin(t));
                gl.glVertex3f(at[0] + c * u[0] + s * v[0], at[1] + c * u[1] + s * v[1], at[2] + c * u[2] + s * v[2]);
            }
            gl.glEnd();
        }
    }

    /**
     * Unit axes shared by every control. The draw helpers only read them, so they must never be
     * passed to code that changes vectors in place.
     */
    protected static final float[][] WORLD_AXES = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
}
