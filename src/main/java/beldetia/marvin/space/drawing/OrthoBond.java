/*
 * Draws a bond model stretched from a start to an end position and, on each draw, spins it about
 * the bond axis according to the current view. The constructor fixes the alignment: a rotation of
 * -angle about an axis perpendicular to the bond and +z, a move to the start and a z scale. It
 * also keeps a rotation matrix about that axis. Each draw maps the view direction through that
 * matrix and sets a second transform's rotation about the bond direction before both transforms
 * are applied.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;

public class OrthoBond implements IDrawable {

    private float[] _e;
    private float[] _n;
    private float[] _bondInvMat;
    private float[] viewVect = new float[] { 0, 0, 1 };

    protected Transform _drawable;
    protected ITransform _transform;
    protected ITransform _transform2;

    public OrthoBond(int drawType, int bondType,  float[] startPos, float[] endPos, float[] color1, float[] color2) throws DrawableException {
        // Throws DrawableException if no factory has been installed through DrawableFactory.Set.
        IDrawable drawable = DrawableFactory.Get().CreateBond(drawType, bondType, color1, color2);
        _drawable = new Transform(drawable);

        _e = new float[] {
                endPos[0] - startPos[0],
                endPos[1] - startPos[1],
                endPos[2] - startPos[2]
        };

        // _e is normalized in place, and the value Normalize returns becomes the z scale set
        // below.
        double d = VectorUtil.Normalize(_e);
        float[] eCyl = new float[] { 0, 0, 1 };
        float angle = VectorUtil.RadToDeg(VectorUtil.DotRad(_e, eCyl));
        // The rotation axis is perpendicular to both the bond and +z. When the bond lies along z,
        // the x axis is used instead.
        _n =  VectorUtil.Cross(_e, eCyl);
        if (_n[0] == 0 && _n[1] == 0 && _n[2] == 0) {
            _n = new float[] { 1, 0, 0 };
        }
        VectorUtil.Normalize(_n);

        // The angle goes back to radians for RotAx, while setRot below takes degrees.
        _bondInvMat = VectorUtil.RotAx(_n, VectorUtil.DegToRad(angle));

        _transform = DrawableFactory.Get().CreateTransform();
        _transform.setRot(_n[0], _n[1], _n[2], -angle);
        _transform.setPos(startPos[0], startPos[1], startPos[2]);
        _transform.setScale(1.f, 1.f, (float)d);

        _drawable.setColor(color1);
        _drawable.init();

        _transform2 = DrawableFactory.Get().CreateTransform();
    }

    private void transform() {
        // The view matrix is read from the inner Transform's ITransform, not from _transform.
        float[] vm = _drawable.getTransform().getViewMatrix();

        float[] viewDir = VectorUtil.MatMul(vm, viewVect);
        VectorUtil.Normalize(viewVect);

        viewDir = VectorUtil.MatMul(_bondInvMat, viewDir);
        VectorUtil.Normalize(viewDir);

        // atan2 gives the heading of the view direction in the bond frame's xy plane, in degrees;
        // a direction along +y gives 90, which the subtraction turns into a spin of 0.
        float dot = VectorUtil.RadToDeg(Math.atan2(viewDir[1], viewDir[0]));
        dot -= 90.f;

        _transform2.setRot(_e[0], _e[1], _e[2], dot);
    }

    @Override
    public void draw() {
        transform();
        // The spin was set just before, by transform(). Between push and pop the order is:
        // translate, spin about the bond, alignment rotation, scale.
        _transform.push();
        {
            _transform.translate();
            _transform2.rotate();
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
        // Reports DYNAMIC because its rotation is recomputed from the view matrix on every draw.
        return DrawType.DYNAMIC;
    }

    @Override
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }
}
