package beldetia.marvin.space.drawing.gl.def;

import javax.media.opengl.GL;

/**
 * A lit triangle-mesh shape: its surface is built once into vertex and normal arrays; a selected shape
 * is drawn in a lighter tint of its colour.
 */
abstract class GLSolid extends GLDrawableGeometry {

    private boolean selected;

    @Override
    public int getElementType() {
        return GL.GL_TRIANGLES;
    }

    @Override
    public void color() {
        if (selected) {
            float[] c = _color;
            // Halfway towards white: red (1, 0, 0) is drawn as (1, 0.5, 0.5).
            gl.glColor3f(0.5f + c[0] / 2, 0.5f + c[1] / 2, 0.5f + c[2] / 2);
        } else {
            super.color();
        }
    }

    @Override
    public void select(boolean isSelected) {
        // Only read in color(). A wrapping GLList must recompile before the change shows.
        selected = isSelected;
    }

    /**
     * Builds the arrays on first use: the shared reference shapes are drawn through wrappers
     * (per-bond colour buffers) that do not pass {@link #init()} on, and a cleaned-up shape is
     * built again.
     */
    @Override
    public void draw() {
        init();
        super.draw();
    }

    /** Drops the arrays; {@link #init()} builds them again. */
    @Override
    public void cleanup() {
        _vertices = null;
        _normals = null;
    }

    /** Adds one vertex with its normal. */
    protected void put(double x, double y, double z, double nx, double ny, double nz) {
        // Vertex and normal are written together, three floats each, so the two arrays stay in
        // step.
        _vertices.put((float) x).put((float) y).put((float) z);
        _normals.put((float) nx).put((float) ny).put((float) nz);
    }
}
