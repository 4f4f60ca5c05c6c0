package beldetia.marvin.space;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * An axis-aligned box in scene coordinates around a component or a cell: grown point by point
 * ({@link #setWithCondition}) or set from its corners, then {@link #ready()} computes its centre
 * and the radius of the sphere around it, which the view uses to fit the camera.
 * An empty box has radius 0.
 */
public class BoundingBox {

    private final float[] min = new float[3];
    private final float[] max = new float[3];
    private final float[] center = new float[3];
    private float radius;
    private boolean empty = true;

    public BoundingBox() {
        clear();
    }

    /** Makes the box empty. */
    public void clear() {
        for (int i = 0; i < 3; i++) {
            // Inverted extremes, so the first point added sets both min and max.
            min[i] = Float.MAX_VALUE;
            max[i] = -Float.MAX_VALUE;
            center[i] = 0;
        }
        radius = 0;
        empty = true;
    }

    /** Grows the box to hold the point. */
    public void setWithCondition(double x, double y, double z) {
        // Narrowed to float, so large or very precise values lose digits.
        setWithCondition((float) x, (float) y, (float) z);
    }

    /** Grows the box to hold the point. */
    public void setWithCondition(float x, float y, float z) {
        min[0] = Math.min(min[0], x);
        min[1] = Math.min(min[1], y);
        min[2] = Math.min(min[2], z);
        max[0] = Math.max(max[0], x);
        max[1] = Math.max(max[1], y);
        max[2] = Math.max(max[2], z);
        // Centre and radius are not updated here; call ready() after growing the box.
        empty = false;
    }

    /** Grows the box to hold the other box; an empty or null one changes nothing. */
    public void setWithCondition(BoundingBox b) {
        if (b == null || b.empty) {
            return;
        }
        // Adding its two opposite corners is enough to cover an axis-aligned box.
        setWithCondition(b.min[0], b.min[1], b.min[2]);
        setWithCondition(b.max[0], b.max[1], b.max[2]);
    }

    /**
     * Sets the corner directly, without ordering it against max; contains only works while min <=
     * max on every axis.
     */
    public void setMin(float x, float y, float z) {
        min[0] = x;
        min[1] = y;
        min[2] = z;
        empty = false;
    }

    public void setMax(float x, float y, float z) {
        max[0] = x;
        max[1] = y;
        max[2] = z;
        empty = false;
    }

    /** Widens the box by the margin on every side. */
    public void extend(float margin) {
        if (empty) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            min[i] -= margin;
            max[i] += margin;
        }
        // Recomputed so that the centre and radius match the widened corners.
        ready();
    }

    /** Computes the centre and the radius (half the diagonal) from the corners. */
    public void ready() {
        if (empty) {
            radius = 0;
            return;
        }
        double d2 = 0;
        for (int i = 0; i < 3; i++) {
            center[i] = (min[i] + max[i]) / 2;
            double d = max[i] - min[i];
            d2 += d * d;
        }
        // E.g. a 2 x 2 x 1 box has diagonal sqrt(4 + 4 + 1) = 3 and radius 1.5.
        radius = (float) (Math.sqrt(d2) / 2);
    }

    /** Moves the box by the vector. */
    public void translate(float[] v) {
        if (empty) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            min[i] += v[i];
            max[i] += v[i];
            // The centre is moved directly, so ready() need not be called again.
            center[i] += v[i];
        }
    }

    public boolean contains(double x, double y, double z) {
        return contains((float) x, (float) y, (float) z);
    }

    public boolean contains(float x, float y, float z) {
        // Bounds are inclusive; an empty box contains no point.
        return !empty && x >= min[0] && x <= max[0] && y >= min[1] && y <= max[1] && z >= min[2] && z <= max[2];
    }

    /** The centre computed by {@link #ready()}. */
    public float[] getBoundingCenter() {
        // Returns the array the box keeps, so writing to it changes the box's centre.
        return center;
    }

    /** The radius of the sphere around the box, computed by {@link #ready()}. */
    public double getBoundingRadius() {
        return radius;
    }

    public float minx() {
        return min[0];
    }

    public float miny() {
        return min[1];
    }

    public float minz() {
        return min[2];
    }

    public float maxx() {
        return max[0];
    }

    public float maxy() {
        return max[1];
    }

    public float maxz() {
        return max[2];
    }

    /** Draws the box's twelve edges as lines in the current colour. */
    public void draw(GL2 gl) {
        if (empty) {
            return;
        }
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Bits 1, 2 and 4 of the corner index pick max for x, y and z; corner 0 is the min
            // corner and corner 7 the max corner.
            c[i] = new float[] {(i & 1) == 0 ? min[0] : max[0], (i & 2) == 0 ? min[1] : max[1],
                    (i & 4) == 0 ? min[2] : max[2]};
        }
        gl.glBegin(GL.GL_LINES);
        for (int i = 0; i < 8; i++) {
            // Each edge joins two corners that differ in one bit. It is drawn only from the corner
            // with that bit clear, so each of the 12 edges is drawn once.
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((i & bit) == 0) {
                    gl.glVertex3fv(c[i], 0);
                    gl.glVertex3fv(c[i | bit], 0);
                }
            }
        }
        gl.glEnd();
    }
}
