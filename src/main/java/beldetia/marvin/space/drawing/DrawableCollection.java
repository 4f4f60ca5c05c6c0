/*
 * Groups several drawables under integer keys and acts as one drawable. Each draw, init, cleanup,
 * color and selection call is passed to every child, and the vertex count is the sum over the
 * children.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;

import java.util.HashMap;

public class DrawableCollection implements IDrawable {

    protected HashMap<Integer, IDrawable> _drawable;

    /**
     * Copies the entries into a new HashMap, so later puts or removes on the caller's map do not
     * change this collection.
     */
    public DrawableCollection(HashMap<Integer, IDrawable> drawable) {
        _drawable = new HashMap<Integer, IDrawable>(drawable);
    }

    @Override
    public void draw() {
        // Children are visited in HashMap iteration order, which follows neither key nor insertion
        // order.
        for(IDrawable d: _drawable.values()) {
            d.draw();
        }
    }

    @Override
    public void init() {
        for(IDrawable d: _drawable.values()) {
            d.init();
        }
    }

    @Override
    public void select(boolean select) {
        for (IDrawable d : _drawable.values()) {
            d.select(select);
        }
    }

    /**
     * Selects only the child under key i; an absent key is ignored without error.
     */
    public void select(int i, boolean select) {
        IDrawable drawable = _drawable.get(i);
        if(null == drawable) {
            return;
        }
        drawable.select(select);
    }

    /**
     * Returns the map's values view, not a copy, so it reflects the current children.
     */
    public Iterable<IDrawable> getIterable() {
        return _drawable.values();
    }

    @Override
    public void setColor(float[] color) {
        for (IDrawable d: _drawable.values()) {
            d.setColor(color);
        }
    }

    @Override
    public DrawType getDrawType() {
        // Reports STATIC whatever draw types the children report.
        return DrawType.STATIC;
    }

    @Override
    public int getVertexCount() {
        int sum = 0;
        for (IDrawable d : _drawable.values()) {
            sum += d.getVertexCount();
        }
        return sum;
    }

    @Override
    public void cleanup() {
        for (IDrawable d : _drawable.values()) {
            d.cleanup();
        }
    }

}
