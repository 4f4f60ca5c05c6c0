/*
 * Holds one concrete factory instance and one settings provider in static fields, shared by all
 * callers. Subclasses supply the abstract creators for circles, tori, lines, bonds, atoms,
 * reference shapes, transforms and color buffers. Set must run before any call to Get, because Get
 * throws otherwise. Transform and OrthoBond call Get in their constructors, so building them fails
 * until a factory is installed.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.space.drawing.iface.ITransform;

import java.nio.FloatBuffer;

public abstract class DrawableFactory {

    /**
     * Null until Set is called; Get checks only this field.
     */
    private static DrawableFactory _dF = null;
    private static ISettingsProvider _sP = null;

    public static final int DRAW_TYPE_WIRE = 2;
    public static final int DRAW_TYPE_BALL = 3;
    public static final int DRAW_TYPE_STICK = 4;
    public static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    public static final int DRAW_TYPE_BALL_AND_STICK = 6;

    /**
     * Throws DrawableException instead of returning null, so a caller never holds a null factory.
     */
    public static DrawableFactory Get() throws DrawableException {
        if(_dF == null) {
            throw new DrawableException("DrawableFactory uninitialized...");
        }
        return _dF;
    }

    public abstract IDrawable CreateCircle(float radius, int segments);

    public abstract IDrawable CreateCircle(float radius);

    public abstract IDrawable CreateTorus(float majorRadius, float minorRadius, int majorSegments, int minorSegments);

    public abstract IDrawable CreateTorus(float radius);

    public abstract IDrawable CreateLines(FloatBuffer vertices);

    public abstract IDrawable CreateLines(float[] vertices);

    /**
     * Of the two CreateBond overloads, this one takes only the two colors and the later one also
     * takes start and end positions; both may throw DrawableException.
     */
    public abstract IDrawable CreateBond(int drawType, int bondType, float[] color1, float[] color2) throws DrawableException;

    public abstract IDrawable CreateAtom(int atomNumber);

    public abstract IDrawable CreateReferenceCylinderStick();

    public abstract IDrawable CreateReferenceCylinderBond();

    public abstract IDrawable CreateReferenceCylinderDoubleAndTripleBond();

    public abstract IDrawable CreateBond(int drawType, int bondType, float[] startPos, float[] endPos, float[] color1, float[] color2) throws DrawableException;

    public abstract IDrawable CreateReferenceBall();

    public abstract IDrawable CreateReferenceJoint();

    public abstract IDrawable GetReferenceBall();

    public abstract IDrawable GetReferenceJoint();

    public abstract ITransform CreateTransform();

    public abstract IDrawable _CreateStaticDrawable(IDrawable drawable);

    public abstract IDrawable CreateColorBuffer(IDrawable drawable, FloatBuffer colors);

    public abstract IDrawable CreateColorBuffer(IDrawable drawable, float[] colors);

    /**
     * Replaces any earlier instance, and passing null makes later Get calls throw again.
     */
    public static void Set(DrawableFactory dF) {
        _dF = dF;
    }

    /**
     * Stored without checks; GetSettingsProvider returns null until this has been called.
     */
    public static void RegisterSettingsProvider(ISettingsProvider settingsProvider) {
        _sP = settingsProvider;
    }

    public static ISettingsProvider GetSettingsProvider() {
        return _sP;
    }
}
