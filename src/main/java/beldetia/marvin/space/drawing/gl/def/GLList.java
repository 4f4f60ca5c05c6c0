package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import javax.media.opengl.GL2;

/**
 * A drawable compiled into an OpenGL display list, so a static shape (an atom's ball) is sent to the
 * graphics card once. A change of colour or selection compiles the list again.
 */
public class GLList extends GLBase implements IDrawable {

    private final IDrawable drawable;
    /**
     * -1 until glGenLists makes a list, and again after cleanup.
     */
    private int list = -1;
    private boolean dirty = true;

    public GLList(IDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void init() {
        drawable.init();
    }

    /**
     * Calls the compiled list, compiling it first if needed. Inside the compilation of another
     * list (a molecule's list records its atoms), lists cannot nest, so the shape is drawn
     * directly into the enclosing list.
     */
    @Override
    public void draw() {
        int[] open = new int[1];
        // A nonzero list index means a list is being compiled, and calling glNewList inside it is
        // an OpenGL error.
        gl.glGetIntegerv(GL2.GL_LIST_INDEX, open, 0);
        if (open[0] != 0) {
            drawable.draw();
            return;
        }
        // Compiled again after a colour or selection change, since the list keeps the state it was
        // recorded with.
        if (dirty || list < 0) {
            if (list < 0) {
                list = gl.glGenLists(1);
            }
            gl.glNewList(list, GL2.GL_COMPILE);
            drawable.draw();
            gl.glEndList();
            dirty = false;
        }
        gl.glCallList(list);
    }

    @Override
    public DrawType getDrawType() {
        return DrawType.STATIC;
    }

    @Override
    public void setColor(float[] color) {
        super.setColor(color);
        drawable.setColor(color);
        dirty = true;
    }

    @Override
    public void select(boolean isSelected) {
        drawable.select(isSelected);
        dirty = true;
    }

    @Override
    public int getVertexCount() {
        return drawable.getVertexCount();
    }

    /** Frees the display list. */
    @Override
    public void cleanup() {
        // dirty stays true, so the next draw makes and compiles a new list.
        if (list >= 0) {
            gl.glDeleteLists(list, 1);
            list = -1;
        }
        dirty = true;
    }
}
