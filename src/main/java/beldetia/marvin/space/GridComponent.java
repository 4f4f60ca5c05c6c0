package beldetia.marvin.space;

import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.util.Palette;

import javax.media.opengl.GL2;

/**
 * The points of a property grid (e.g. an imported electrostatic potential) drawn as dots coloured
 * with the palette of the surface the grid is mapped onto, from the grid's lowest to its highest
 * value.
 */
public class GridComponent extends GraphicComponent {
    private final MolecularSurfaceComponent surface;
    private final Grid grid;
    private final float min;
    private final float max;

    public GridComponent(MolecularSurfaceComponent surface, Grid grid) {
        this.surface = surface;
        this.grid = grid;
        modifiesOrigin = false;
        // The range is fixed at construction, so the colours always span the grid's values as they
        // were then.
        min = grid.getMinimum();
        max = grid.getMaximum();
        // These are the last indices on each axis. The eight corner points give the box; an axis
        // of size 1 only repeats corners.
        int nx = grid.getSize(0) - 1, ny = grid.getSize(1) - 1, nz = grid.getSize(2) - 1;
        for (int[] c : new int[][] {{0, 0, 0}, {nx, 0, 0}, {0, ny, 0}, {0, 0, nz}, {nx, ny, 0}, {nx, 0, nz}, {0, ny, nz}, {nx, ny, nz}}) {
            float[] p = grid.getPoint(c[0], c[1], c[2]);
            boundingBox.setWithCondition(p[0], p[1], p[2]);
        }
        boundingBox.ready();
        setName("Grid");
    }

    @Override
    public void draw() {
        if (!visible)
            return;
        // The palette is rebuilt on every draw, so a change to the surface's palette shows on the
        // next frame.
        Palette p = new Palette(surface.getPalette(), min, max);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glPointSize(2f);
        gl.glBegin(GL2.GL_POINTS);
        // Every grid point is sent on every frame; a 100 x 100 x 100 grid is 1,000,000 vertices.
        for (int i = 0; i < grid.getSize(0); i++) {
            for (int j = 0; j < grid.getSize(1); j++) {
                for (int k = 0; k < grid.getSize(2); k++) {
                    gl.glColor3bv(p.getByteColor(grid.getValue(i, j, k)), 0);
                    float[] q = grid.getPoint(i, j, k);
                    gl.glVertex3f(q[0], q[1], q[2]);
                }
            }
        }
        gl.glEnd();
        // The point size is put back to 1 for the components drawn after this one.
        gl.glPointSize(1f);
        gl.glEnable(GL2.GL_LIGHTING);
    }

    @Override
    protected void drawSelection(int mode) {
    }
}
