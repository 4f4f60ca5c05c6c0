/*
 * Collects mesh geometry in flat lists: three floats per vertex, three per normal and three shorts
 * per color. It also keeps an axis-aligned bounding box around every vertex added. A call to push
 * records the current vertex, normal and color counts as offsets of a new draw item, together with
 * a mode and an element count. Any item whose three offsets differ, or that carries its own color,
 * position or axis, sets the shared unwind flag of the enclosing GData.
 */
package beldetia.marvin.space.drawing;

import java.util.ArrayList;
import java.util.List;

public class GData {

    /**
     * Holds min x, min y, min z, then max x, max y, max z, and stays null until the first vertex
     * is seen.
     */
    public float[] bbox;

    public List<Float> vertices;
    public List<Float> normals;
    public List<Short> colors;

    public List<DI> drawitems = new ArrayList<DI>();

    // Set when a draw item has differing vertex/normal/color offsets
    // or its own color, position or axis.
    public boolean unwind = false;

    /**
     * An inner, non-static class, so its constructor can set the enclosing instance's unwind flag.
     */
    public class DI {
        public final int mode;
        public final float[] pos;
        public final float[] axis;
        public final short[] color;
        public final int voffset; // vertex offset in buffer
        public final int noffset; // normal offset in buffer
        public final int coffset; // color offset in buffer
        /**
         * Left mutable, unlike the offsets, so the element count can be changed after the item is
         * pushed.
         */
        public long count;
        public DI(int mode) {
            this(mode, 0, 0, 0, 0);
        }
        public DI(int mode, int voffset, int noffset, int coffset, long count) {
            this(mode, voffset, noffset, coffset, count, null, null, null);
        }
        public DI(int mode, int voffset, int noffset, int coffset, long count, short[] color) {
            this(mode, voffset, noffset, coffset, count, color, null, null);
        }
        public DI(int mode, int voffset, int noffset, int coffset, long count, short[] color, float[] pos) {
            this(mode, voffset, noffset, coffset, count, color, pos, null);
        }
        public DI(int mode, int voffset, int noffset, int coffset, long count, short[] color, float[] pos, float[] axis) {
            // Offsets differ when normals or colors were added at a different rate than vertices,
            // for example when some vertices came through add without addN.
            if (voffset != noffset || voffset != coffset) {
                unwind = true;
            }

            if (pos != null || color != null || axis != null) {
                unwind = true;
            }

            this.mode = mode;
            this.voffset = voffset;
            this.coffset = coffset;
            this.noffset = noffset;
            this.count = count;
            this.color = color;
            this.pos = pos;
            this.axis = axis;
        }
    }

    /**
     * Shares the same lists, bbox array and draw-item list with data instead of copying them, so
     * an addition through either object shows in both.
     */
    public GData(GData data) {
        vertices = data.vertices;
        normals = data.normals;
        colors = data.colors;
        drawitems = data.drawitems;
        bbox = data.bbox;
        unwind = data.unwind;
    }

    public GData() {
        vertices = new ArrayList<Float>();
        normals = new ArrayList<Float>();
        colors = new ArrayList<Short>();
    }

    public GData(int n) {
        // Capacities of 3*n let n entries fit without the lists growing.
        vertices = new ArrayList<Float>(3*n);
        normals = new ArrayList<Float>(3*n);
        colors = new ArrayList<Short>(3*n);
    }

    public GData(ArrayList<Float> vArr, ArrayList<Float> nArr, ArrayList<Short> cArr) {
        vertices = vArr;
        normals = nArr;
        colors = cArr;
        // Expects vertices.size() to be a multiple of three, because one or two leftover floats
        // make get throw IndexOutOfBoundsException; an empty list leaves bbox null.
        for (int i = 0; i < vertices.size(); i += 3) {
            float[] vert = new float[] { vertices.get(i), vertices.get(i+1), vertices.get(i+2) };
            adjustBoundingBox(vert);
        }
    }

    private void add(float[] vert) {
        // A NaN in any coordinate zeroes all three, written into the caller's array, so the vertex
        // lands at the origin instead of spoiling the bounding box.
        if(Float.isNaN(vert[0])
                || Float.isNaN(vert[1])
                || Float.isNaN(vert[2])) {
            vert[0] = vert[1] = vert[2] = 0f;
        }
        vertices.add(vert[0]);
        vertices.add(vert[1]);
        vertices.add(vert[2]);
        adjustBoundingBox(vert);
    }

    public void add(float[] vert, short[] col) {
        add(vert);
        colors.add(col[0]);
        colors.add(col[1]);
        colors.add(col[2]);
    }

    public void addN(float[] vert, float[] n, short[] col) {
        if(Float.isNaN(n[0])
                || Float.isNaN(n[1])
                || Float.isNaN(n[2])) {
            n[0] = n[1] = n[2] = 0f;
        }
        // Each addN call appends one normal, one vertex and one color, which keeps the three
        // offsets in step for the next push.
        normals.add(n[0]);
        normals.add(n[1]);
        normals.add(n[2]);
        add(vert, col);
    }

    public void addN(float[] vert, float[] n, short[] col, float[] shift) {
        if(Float.isNaN(n[0])
                || Float.isNaN(n[1])
                || Float.isNaN(n[2])) {
            n[0] = n[1] = n[2] = 0f;
        }
        normals.add(n[0]);
        normals.add(n[1]);
        normals.add(n[2]);
        add(vert, col, shift);
    }

    public void add(float[] vert, short[] col, float[] shift) {
        // A NaN shift is zeroed in the caller's array; the sum goes into a fresh array, so vert
        // itself is not changed here.
        if(Float.isNaN(shift[0])
                || Float.isNaN(shift[1])
                || Float.isNaN(shift[2])) {
            shift[0] = shift[1] = shift[2] = 0f;
        }
        float[] sum = new float[3];
        sum[0] = vert[0] + shift[0];
        sum[1] = vert[1] + shift[1];
        sum[2] = vert[2] + shift[2];
        add(sum, col);
    }

    public final void adjustBoundingBox(float[] pos, float[] bbox) {
        // The parameter bbox is a box relative to pos, and the calls below grow the field: pos
        // (1,1,1) with box (-0.5,-0.5,-0.5,0.5,0.5,0.5) grows the field to cover (0.5,0.5,0.5) and
        // (1.5,1.5,1.5).
        adjustBoundingBox(new float[] {
                pos[0] + bbox[0],
                pos[1] + bbox[1],
                pos[2] + bbox[2],
        });
        adjustBoundingBox(new float[] {
                pos[0] + bbox[3],
                pos[1] + bbox[4],
                pos[2] + bbox[5],
        });
    }

    public final void adjustBoundingBox(float[] vertex) {
        if (bbox == null) {
            bbox = new float[6];
            bbox[0] = bbox[3] = vertex[0];
            bbox[1] = bbox[4] = vertex[1];
            bbox[2] = bbox[5] = vertex[2];
            return;
        }

        // Each axis checks min and max on its own: a box started at (0,0,0) that then gets vertex
        // (2,-1,0) has min (0,-1,0) and max (2,0,0).
        if (vertex[0] < bbox[0]) bbox[0] = vertex[0];
        if (vertex[0] > bbox[3]) bbox[3] = vertex[0];

        if (vertex[1] < bbox[1]) bbox[1] = vertex[1];
        if (vertex[1] > bbox[4]) bbox[4] = vertex[1];

        if (vertex[2] < bbox[2]) bbox[2] = vertex[2];
        if (vertex[2] > bbox[5]) bbox[5] = vertex[2];
    }

    public DI push(int mode, long count) {
        // Offsets count whole entries, not floats: after four vertices, vertices.size() is 12 and
        // voffset is 4.
        DI di = new DI(mode,
                       vertices.size()/3, // vertices
                       normals.size()/3,  // normals
                       colors.size()/3,   // colors
                       count);
        drawitems.add(di);
        return di;
    }
}
