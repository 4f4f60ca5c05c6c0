package beldetia.marvin.space.grid;

import beldetia.common.util.IntVector;

import gnu.trove.list.array.TFloatArrayList;

import java.util.HashMap;
import java.util.Map;

/**
 * Triangulates the surface where a {@link Grid}'s field crosses a value (marching tetrahedra: each
 * grid cube is cut into six tetrahedra along its main diagonal). Vertices on a grid edge are shared
 * by the triangles around it; their normals come from the field's gradient and point out of the
 * enclosed region, which is where the field is above a positive level or below a negative one.
 */
public class IsoSurface {
    /**
     * Corner offsets of a grid cube. Corners 0 and 6 are the two ends of its main diagonal,
     * (0,0,0) and (1,1,1).
     */
    private static final int[][] CORNERS = {
        {0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}
    };
    /**
     * All six tetrahedra contain the diagonal 0-6. So two neighbouring cubes split their shared
     * face along the same diagonal, and the triangles on both sides meet without gaps.
     */
    private static final int[][] TETRAHEDRA = {
        {0, 5, 1, 6}, {0, 1, 2, 6}, {0, 2, 3, 6}, {0, 3, 7, 6}, {0, 7, 4, 6}, {0, 4, 5, 6}
    };

    private final Grid grid;
    private final float level;
    private final boolean insideAbove;
    private final TFloatArrayList vertices = new TFloatArrayList();
    private final TFloatArrayList normals = new TFloatArrayList();
    private final IntVector triangles = new IntVector();
    private final Map<Long, Integer> edgeVertices = new HashMap<>();

    /**
     * Extracts the surface at the given level. The enclosed region is where the field is at least
     * the level for a level of 0 or more, and at most the level for a negative one.
     */
    public IsoSurface(Grid grid, float level) {
        this.grid = grid;
        this.level = level;
        // The sign of the level alone decides which side is enclosed. A level of exactly 0 counts
        // as positive.
        this.insideAbove = level >= 0;
        int nx = grid.getSize(0), ny = grid.getSize(1), nz = grid.getSize(2);
        int[] idx = new int[4];
        // An axis with fewer than two points has no cubes, so the surface is empty.
        for (int i = 0; i + 1 < nx; i++) {
            for (int j = 0; j + 1 < ny; j++) {
                for (int k = 0; k + 1 < nz; k++) {
                    for (int[] tet : TETRAHEDRA) {
                        for (int c = 0; c < 4; c++)
                            idx[c] = tet[c];
                        polygonise(i, j, k, idx);
                    }
                }
            }
        }
        // The map is needed only while extracting, to share vertices, so it is cleared here rather
        // than kept.
        edgeVertices.clear();
    }

    private boolean inside(float v) {
        // A value exactly equal to the level counts as inside.
        return insideAbove ? v >= level : v <= level;
    }

    private void polygonise(int i, int j, int k, int[] tet) {
        int[][] p = new int[4][];
        boolean[] in = new boolean[4];
        int count = 0;
        for (int c = 0; c < 4; c++) {
            int[] o = CORNERS[tet[c]];
            p[c] = new int[] {i + o[0], j + o[1], k + o[2]};
            in[c] = inside(grid.getValue(p[c][0], p[c][1], p[c][2]));
            if (in[c])
                count++;
        }
        // All four corners lie on one side, so the surface does not cross this tetrahedron.
        if (count == 0 || count == 4)
            return;
        // One corner differs from the other three. The surface cuts the three edges leaving that
        // corner and forms one triangle.
        if (count == 1 || count == 3) {
            boolean lone = count == 1;
            int a = 0;
            while (in[a] != lone)
                a++;
            int[] o = new int[3];
            int n = 0;
            for (int c = 0; c < 4; c++)
                if (c != a)
                    o[n++] = c;
            addTriangle(vertex(p[a], p[o[0]]), vertex(p[a], p[o[1]]), vertex(p[a], p[o[2]]));
        } else {
            int[] ins = new int[2];
            int[] outs = new int[2];
            int ni = 0, no = 0;
            for (int c = 0; c < 4; c++) {
                if (in[c])
                    ins[ni++] = c;
                else
                    outs[no++] = c;
            }
            // Two corners in, two out. The surface cuts four edges and forms a quad. Taken in the
            // order v00, v01, v11, v10, each vertex shares an endpoint with the next, so the two
            // triangles below cover the quad.
            int v00 = vertex(p[ins[0]], p[outs[0]]);
            int v01 = vertex(p[ins[0]], p[outs[1]]);
            int v10 = vertex(p[ins[1]], p[outs[0]]);
            int v11 = vertex(p[ins[1]], p[outs[1]]);
            addTriangle(v00, v01, v11);
            addTriangle(v00, v11, v10);
        }
    }

    private void addTriangle(int a, int b, int c) {
        // A triangle with a repeated index has no area and is dropped.
        if (a == b || b == c || a == c)
            return;
        triangles.add(a);
        triangles.add(b);
        triangles.add(c);
    }

    private long key(int[] p) {
        // Linear index of a grid point, x*ny*nz + y*nz + z. With ny=4 and nz=5, the point (2,1,3)
        // gives (2*4+1)*5+3 = 48.
        return ((long) p[0] * grid.getSize(1) + p[1]) * grid.getSize(2) + p[2];
    }

    /** The (shared) vertex where the level crosses the edge between two grid points. */
    private int vertex(int[] a, int[] b) {
        long ka = key(a), kb = key(b);
        // Each point key is below n, so min*n+max is unique for an unordered pair. With n=100,
        // keys 48 and 7 give 748 in either direction.
        long n = (long) grid.getSize(0) * grid.getSize(1) * grid.getSize(2);
        Long edge = Math.min(ka, kb) * n + Math.max(ka, kb);
        // An edge already cut by a neighbouring tetrahedron reuses its vertex, so the triangles
        // around that edge share it.
        Integer known = edgeVertices.get(edge);
        if (known != null)
            return known;
        float va = grid.getValue(a[0], a[1], a[2]);
        float vb = grid.getValue(b[0], b[1], b[2]);
        // Linear interpolation of the crossing point. With va=0, vb=2 and level 0.5, t=0.25. Equal
        // values would divide by zero, so the midpoint is used.
        float t = va == vb ? 0.5f : (level - va) / (vb - va);
        float[] pa = grid.getPoint(a[0], a[1], a[2]);
        float[] pb = grid.getPoint(b[0], b[1], b[2]);
        float[] ga = gradient(a);
        float[] gb = gradient(b);
        float[] nrm = new float[3];
        for (int c = 0; c < 3; c++) {
            vertices.add(pa[c] + t * (pb[c] - pa[c]));
            nrm[c] = ga[c] + t * (gb[c] - ga[c]);
        }
        float len = (float) Math.sqrt(nrm[0] * nrm[0] + nrm[1] * nrm[1] + nrm[2] * nrm[2]);
        // The gradient points toward larger values. When the inside is above the level, outward is
        // the other way, so the normal is negated. A zero gradient gives a zero normal instead of
        // NaN.
        float s = len == 0 ? 0 : (insideAbove ? -1 : 1) / len;
        for (int c = 0; c < 3; c++)
            normals.add(nrm[c] * s);
        // Index of the vertex just appended, since each vertex adds three floats.
        int index = vertices.size() / 3 - 1;
        edgeVertices.put(edge, index);
        return index;
    }

    /** The field's gradient at a grid point, by central differences along the grid axes. */
    private float[] gradient(int[] p) {
        float[] g = new float[3];
        float[] diff = new float[3];
        for (int a = 0; a < 3; a++) {
            int[] lo = p.clone();
            int[] hi = p.clone();
            // At a border the difference is one-sided with a divisor of 1, and the divisor is 2 in
            // the interior. An axis of size 1 leaves that component 0.
            lo[a] = Math.max(0, p[a] - 1);
            hi[a] = Math.min(grid.getSize(a) - 1, p[a] + 1);
            if (hi[a] == lo[a])
                continue;
            diff[a] = (grid.getValue(hi[0], hi[1], hi[2]) - grid.getValue(lo[0], lo[1], lo[2])) / (hi[a] - lo[a]);
        }
        // from index space to space: sum over axes of diff / |step| along each axis direction
        float[] o = grid.getPoint(0, 0, 0);
        // Each grid axis step is measured from point (0,0,0) to the point one index further along
        // that axis. Dividing the index derivative by the step's squared length gives a spatial
        // derivative. Summing these over the axes gives the gradient when the axes are
        // perpendicular.
        for (int a = 0; a < 3; a++) {
            int[] e = {0, 0, 0};
            e[a] = 1;
            float[] q = grid.getPoint(e[0], e[1], e[2]);
            float dx = q[0] - o[0], dy = q[1] - o[1], dz = q[2] - o[2];
            float l2 = dx * dx + dy * dy + dz * dz;
            g[0] += diff[a] * dx / l2;
            g[1] += diff[a] * dy / l2;
            g[2] += diff[a] * dz / l2;
        }
        return g;
    }

    /** Vertex coordinates, three per vertex. */
    public float[] getVertices() {
        return vertices.toArray();
    }

    /** Unit outward normals, three per vertex. */
    public float[] getNormals() {
        return normals.toArray();
    }

    /** Vertex indices, three per triangle. */
    public int[] getTriangles() {
        return triangles.toArray();
    }
}
