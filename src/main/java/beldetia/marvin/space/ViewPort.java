package beldetia.marvin.space;

import java.nio.FloatBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.fixedfunc.GLMatrixFunc;
import javax.media.opengl.glu.GLU;

/**
 * The camera of one cell: its rectangle on the canvas, the perspective projection, and the view
 * of the scene: the transformation centre ({@link #getOrigin()}), the rotation around it (a 4x4
 * column-major matrix shared with the components), the screen shift and the camera distance.
 * Clipping planes and depth cueing (fog) are given in Ångström relative to the plane through the
 * centre, negative towards the viewer.
 */
public class ViewPort {

    /**
     * Shared by all cells and must be set before setFog, setMatrices or draw is called.
     */
    private static GL2 gl;
    private static GLU glu;

    private static final float FOV_Y = 30f;
    private static final double MIN_CAMERA_Z = 2.0;

    private final GraphicCell cell;
    private int left;
    private int bottom;
    /**
     * Width and height stay at least 1 so the aspect ratio never divides by zero.
     */
    private int width = 1;
    private int height = 1;

    private final float[] origin = new float[3];
    private final float[] rotation = identity();
    private double shiftX;
    private double shiftY;
    private double cameraZ = 20.0;

    /**
     * By default the near plane is 60 Å in front of the centre and the far plane 150 Å behind it.
     */
    private float nearClipping = -60f;
    private float farClipping = 150f;
    private boolean fogEnabled;
    private int depthCueNear = 0;
    private int depthCueFar = 40;
    private boolean antialias;

    public ViewPort(GraphicCell cell) {
        this.cell = cell;
    }

    /** The GL of the current context; set by the scene before the cells draw. */
    public static void setGL(GL2 g) {
        gl = g;
    }

    public static void setGLU(GLU g) {
        glu = g;
    }

    private static float[] identity() {
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    /** Places the cell's lower left corner on the canvas, in pixels. */
    public void setOrigin(int left, int bottom) {
        this.left = left;
        this.bottom = bottom;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getBottom() {
        return bottom;
    }

    public int getRight() {
        return left + width;
    }

    public int getTop() {
        return bottom + height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The transformation centre in scene coordinates; callers change it in place. */
    public float[] getOrigin() {
        return origin;
    }

    /** The rotation matrix (column-major 4x4); callers and components share and change it. */
    public float[] getRotatationMatrix() {
        return rotation;
    }

    public double getShiftX() {
        return shiftX;
    }

    public double getShiftY() {
        return shiftY;
    }

    public void setShiftX(double shiftX) {
        this.shiftX = shiftX;
    }

    public void setShiftY(double shiftY) {
        this.shiftY = shiftY;
    }

    /** The distance of the camera from the transformation centre. */
    public double getCameraZ() {
        return cameraZ;
    }

    public void setCameraZ(double z) {
        cameraZ = Math.max(MIN_CAMERA_Z, z);
    }

    public float getFovY() {
        return FOV_Y;
    }

    /** The distance of the near clipping plane from the camera. */
    public float getNearClip() {
        // Kept at least 0.1 because a perspective needs a positive near distance. With the
        // defaults (cameraZ 20, near -60) it is 0.1, so nothing between camera and centre is
        // clipped.
        return (float) Math.max(0.1, cameraZ + nearClipping);
    }

    /** The distance of the far clipping plane from the camera. */
    public float getFarClip() {
        // The far plane always stays at least 0.1 beyond the near plane.
        return (float) Math.max(getNearClip() + 0.1, cameraZ + farClipping);
    }

    /** The near clipping plane, relative to the centre (negative: towards the viewer). */
    public void setClippingPlane(float near) {
        nearClipping = near;
    }

    /** The far clipping plane, relative to the centre. */
    public void setFarClippingPlane(float far) {
        farClipping = far;
    }

    public void enableFog(Boolean enable) {
        fogEnabled = enable.booleanValue();
    }

    /** Where the fog starts and where it is complete, relative to the centre. */
    public void setFog(int near, int far) {
        depthCueNear = near;
        depthCueFar = far;
    }

    public void setDepthCueNear(int near) {
        depthCueNear = near;
    }

    public void setDepthCueFar(int far) {
        depthCueFar = far;
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    /** Turns fog on or off in the current context, in the background colour. */
    public void setFog() {
        if (!fogEnabled) {
            gl.glDisable(GL2.GL_FOG);
            return;
        }
        float[] bg = new float[4];
        // The fog takes the clear colour, so distant objects fade into the background.
        gl.glGetFloatv(GL.GL_COLOR_CLEAR_VALUE, bg, 0);
        gl.glEnable(GL2.GL_FOG);
        gl.glFogi(GL2.GL_FOG_MODE, GL.GL_LINEAR);
        gl.glFogfv(GL2.GL_FOG_COLOR, bg, 0);
        // Fog distances are measured from the camera; with the defaults and cameraZ 20 the fog
        // runs from 20 to 60.
        gl.glFogf(GL2.GL_FOG_START, (float) Math.max(0, cameraZ + depthCueNear));
        // The end is kept at least one unit past the start.
        gl.glFogf(GL2.GL_FOG_END, (float) Math.max(0.1, cameraZ + Math.max(depthCueFar, depthCueNear + 1)));
    }

    /**
     * Sets the GL viewport and scissor box to the cell and the perspective projection, with the
     * cell's pick region when it is picking.
     */
    public void setMatrices() {
        gl.glViewport(left, bottom, width, height);
        gl.glScissor(left, bottom, width, height);
        gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
        gl.glLoadIdentity();
        // The pick matrix must come before the perspective, so that it narrows the projection to
        // the pick region.
        cell.setPickMatrix();
        glu.gluPerspective(FOV_Y, (double) width / height, getNearClip(), getFarClip());
        gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /** Loads the view: camera distance and shift, the rotation, around the centre. */
    public void setModelviewMatrix() {
        gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
        gl.glLoadIdentity();
        // OpenGL applies these in reverse to vertices: move the centre to zero, rotate, then shift
        // and move back by the camera distance.
        gl.glTranslated(shiftX, shiftY, -cameraZ);
        gl.glMultMatrixf(FloatBuffer.wrap(rotation));
        gl.glTranslatef(-origin[0], -origin[1], -origin[2]);
    }

    /** Clears the cell's rectangle and draws the cell in it. */
    public void draw() {
        // The scissor box limits glClear to this cell; without it the clear would erase the other
        // cells.
        gl.glEnable(GL.GL_SCISSOR_TEST);
        setMatrices();
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        if (antialias) {
            gl.glEnable(GL.GL_MULTISAMPLE);
            gl.glEnable(GL.GL_LINE_SMOOTH);
            gl.glEnable(GL2.GL_POINT_SMOOTH);
        } else {
            gl.glDisable(GL.GL_MULTISAMPLE);
            gl.glDisable(GL.GL_LINE_SMOOTH);
            gl.glDisable(GL2.GL_POINT_SMOOTH);
        }
        setModelviewMatrix();
        cell.drawCell();
        gl.glDisable(GL.GL_SCISSOR_TEST);
    }

    /**
     * Turns the view by the angles (degrees) around the screen's x, y and z axes, on top of the
     * current rotation.
     */
    public void rotate(double ax, double ay, double az) {
        float[] r = rotation.clone();
        // New turns are multiplied on the left, so they act around screen axes rather than the
        // molecule's own axes; x is applied last.
        r = multiply(axisRotation(2, az), r);
        r = multiply(axisRotation(1, ay), r);
        r = multiply(axisRotation(0, ax), r);
        // Copied into the existing array, because components hold references to it.
        System.arraycopy(r, 0, rotation, 0, 16);
    }

    /** Rotation by the angle (degrees) around axis 0 (x), 1 (y) or 2 (z), column-major. */
    private static float[] axisRotation(int axis, double degrees) {
        float[] m = identity();
        if (degrees == 0) {
            return m;
        }
        float c = (float) Math.cos(Math.toRadians(degrees));
        float s = (float) Math.sin(Math.toRadians(degrees));
        // For x this writes the y and z entries; m[a*4+b] is column a, row b.
        int a = (axis + 1) % 3;
        int b = (axis + 2) % 3;
        m[a * 4 + a] = c;
        m[b * 4 + b] = c;
        m[a * 4 + b] = s;
        m[b * 4 + a] = -s;
        return m;
    }

    /** p * q for column-major 4x4 matrices. */
    private static float[] multiply(float[] p, float[] q) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    // Column-major: element (row, col) is at col*4+row.
                    sum += p[k * 4 + row] * q[col * 4 + k];
                }
                r[col * 4 + row] = sum;
            }
        }
        return r;
    }

    /** Moves the view on the screen by the amounts (Ångström at the centre's depth). */
    public void shift(double dx, double dy) {
        shiftX += dx;
        shiftY += dy;
    }

    /**
     * Moves the camera along the viewing direction: positive amounts towards the centre, e.g. 100
     * brings it to 1/e of its distance; negative amounts away.
     */
    public void zoom(double amount) {
        // Exponential, so equal steps scale the distance by the same factor; setCameraZ keeps it
        // at least 2.
        setCameraZ(cameraZ * Math.exp(-amount / 100.0));
    }

    /** Sets the camera distance so that the box's sphere fills the view; null keeps it. */
    public void resetCameraZ(BoundingBox bb) {
        if (bb == null) {
            return;
        }
        // The radius is at least 1. r / sin(15 degrees) is about 3.86r, so a radius of 10 puts the
        // camera at about 38.6.
        double r = Math.max(1.0, bb.getBoundingRadius());
        setCameraZ(r / Math.sin(Math.toRadians(FOV_Y / 2)));
    }

    /** Fits the camera distance to the box, keeping rotation, centre and shift. */
    public void resetZoom(BoundingBox bb) {
        resetCameraZ(bb);
    }

    /** Unrotated, unshifted view of the box from the front, centred on it. */
    public void resetView(BoundingBox bb) {
        System.arraycopy(identity(), 0, rotation, 0, 16);
        shiftX = 0;
        shiftY = 0;
        if (bb != null) {
            float[] c = bb.getBoundingCenter();
            // Copied into the existing origin array, which callers hold and change in place.
            System.arraycopy(c, 0, origin, 0, 3);
        }
        resetCameraZ(bb);
    }
}
