package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;

/**
 * Draws a bond between two points: the factory's bond shape, which lies along +z with unit length, is
 * turned onto the start-to-end direction, moved to the start and stretched to the bond length. Unlike
 * {@link OrthoBond} it does not turn with the view.
 */
public class Bond implements IDrawable {

    protected Transform _drawable;
    protected ITransform _transform;

    public Bond(int drawType, int bondType, float[] startPos, float[] endPos, float[] color1, float[] color2)
            throws DrawableException {
        IDrawable drawable = DrawableFactory.Get().CreateBond(drawType, bondType, color1, color2);
        _drawable = new Transform(drawable);
        // Normalize turns e into the unit direction and returns the bond length.
        float[] e = VectorUtil.VSub(endPos, startPos);
        double length = VectorUtil.Normalize(e);
        float[] z = {0, 0, 1};
        float angle = VectorUtil.RadToDeg(VectorUtil.DotRad(e, z));
        // Turning by -angle about e x z carries the shape's +z axis onto e.
        float[] n = VectorUtil.Cross(e, z);
        if (VectorUtil.Distance(new float[] {0, 0, 0}, n) == 0) {
            // along the z axis: any axis perpendicular to it turns the shape round when needed
            n = new float[] {1, 0, 0};
        } else {
            VectorUtil.Normalize(n);
        }
        _transform = DrawableFactory.Get().CreateTransform();
        _transform.setRot(n[0], n[1], n[2], -angle);
        _transform.setPos(startPos[0], startPos[1], startPos[2]);
        // Only z is stretched, so the bond keeps its thickness at every length.
        _transform.setScale(1.f, 1.f, (float) length);
        _drawable.setColor(color1);
        _drawable.init();
    }

    @Override
    public void draw() {
        _transform.push();
        {
            // GL multiplies each transform on the right, so the shape is first stretched along its
            // own z, then turned, then moved to the start. Another order would stretch it along
            // the world's z.
            _transform.translate();
            _transform.rotate();
            _transform.scale();
            _drawable.draw();
        }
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
    public void select(boolean select) {
        _drawable.select(select);
    }

    @Override
    public void setColor(float[] color) {
        _drawable.setColor(color);
    }

    @Override
    public DrawType getDrawType() {
        return DrawType.DYNAMIC;
    }

    @Override
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }
}
