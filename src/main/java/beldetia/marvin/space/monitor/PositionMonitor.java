package beldetia.marvin.space.monitor;

import javax.media.opengl.GL2;

/**
 * The on-screen handle for moving, turning or resizing one component with the mouse. The
 * {@link Control} decides what a drag does and how the handle looks; clicking the handle switches
 * the event handler between the global and the local form of the control.
 */
public class PositionMonitor extends Monitor {
    /** Pick radius of the handle, in pixels. */
    private static final int PICK_RADIUS = 12;

    private Control control;
    /**
     * This stays null until setPosition is called. Until then getPosition falls back to the
     * component's centre.
     */
    private float[] position;
    private final double[] windowPosition = new double[3];
    private boolean drawn;

    public PositionMonitor() {
        super(1);
        setName("Control");
    }

    public void setControl(Control control) {
        this.control = control;
    }

    public Control getControl() {
        return control;
    }

    /** Places the handle (and the centre of turns) at a point; by default it is the component's centre. */
    public void setPosition(float[] p) {
        // The point is cloned so that later changes to the caller's array do not move the handle.
        position = p.clone();
    }

    /** The handle's position. */
    public float[] getPosition() {
        // This returns the stored array itself, so changing it moves the handle.
        if (position != null)
            return position;
        float[] c = new float[3];
        // Without a component the handle sits at the origin.
        if (getComponent() != null)
            c = getComponent().getBoundingBox().getBoundingCenter().clone();
        return c;
    }

    /** Applies a one-axis drag to the component. */
    public void control(int d) {
        if (control != null)
            control.control(d);
    }

    /** Applies a two-axis drag to the component. */
    public void control(int dx, int dy) {
        if (control != null)
            control.control(dx, dy);
    }

    @Override
    public void draw() {
        if (control == null || getComponent() == null)
            return;
        float[] at = getPosition();
        // The handle is half the bounding sphere radius but never below 2, e.g. radius 10 gives 5
        // and radius 3 gives 2.
        float size = (float) Math.max(2, getComponent().getBoundingSphereRadius() * 0.5);
        gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_LINE_BIT | GL2.GL_CURRENT_BIT);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glLineWidth(2f);
        control.draw(gl, at, size);
        gl.glPopAttrib();
        // remember where the handle is on the screen for picking
        double[] mv = new double[16];
        double[] pr = new double[16];
        int[] vp = new int[4];
        gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, mv, 0);
        gl.glGetDoublev(GL2.GL_PROJECTION_MATRIX, pr, 0);
        gl.glGetIntegerv(GL2.GL_VIEWPORT, vp, 0);
        // gluProject returns false when the point cannot be projected, and the handle then cannot
        // be picked.
        drawn = glu.gluProject(at[0], at[1], at[2], mv, 0, pr, 0, vp, 0, windowPosition, 0);
    }

    /** The value {@link #locateObject} returns when the handle is hit. */
    public double pickedIndicator() {
        // This is in front of any 3D hit, so the handle wins over what lies behind it.
        return PICK_IN_FRONT;
    }

    /**
     * {@link #pickedIndicator()} if the point (window pixels, y upwards) is on the handle as last
     * drawn, -1 otherwise.
     */
    @Override
    public double locateObject(int x, int y) {
        // A hit is a point within PICK_RADIUS pixels of the projected handle centre. gluProject's
        // window y also counts upwards.
        if (drawn && Math.hypot(x - windowPosition[0], y - windowPosition[1]) <= PICK_RADIUS)
            return pickedIndicator();
        return -1;
    }
}
