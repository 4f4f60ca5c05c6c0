/*
 * Wraps one drawable with its own ITransform taken from the factory. draw pushes that transform,
 * applies translate, rotate and scale in that order, draws the child and pops. All other calls,
 * getDrawType included, go straight to the child.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;
import beldetia.marvin.space.drawing.iface.ITransformable;

public class Transform implements IDrawable, ITransformable {

    protected ITransform _transform;
    protected IDrawable _drawable;

    /**
     * Throws DrawableException when no factory has been set, because one is needed to create the
     * transform.
     */
    public Transform(IDrawable drawable) throws DrawableException {
        _drawable = drawable;
        _transform = DrawableFactory.Get().CreateTransform();
    }

    @Override
    public ITransform getTransform() {
        // Returns the field itself, so position, rotation or scale set on it take effect at the
        // next draw.
        return _transform;
    }

    private void transform() {
        _transform.translate();
        _transform.rotate();
        _transform.scale();
    }

    @Override
    public void draw() {
        _transform.push();
        transform();
        _drawable.draw();
        _transform.pop();
    }

    @Override
    public void init() {
        _drawable.init();
    }

    @Override
    public void cleanup() {
        _drawable.cleanup();
    }

    @Override
    public DrawType getDrawType() {
        return _drawable.getDrawType();
    }

    @Override
    public void setColor(float[] color) {
        _drawable.setColor(color);
    }

    @Override
    public void select(boolean select) {
        _drawable.select(select);
    }

    @Override
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }
}
