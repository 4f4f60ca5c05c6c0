package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Point;

/**
 * Converts molecule coordinates to graphical (pixel) coordinates with a painter's current
 * transformation.
 */
public class GraphicalPointCalculator {

    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;

    public GraphicalPointCalculator(MolPainterCommon common, MolPainterTransformations transformations) {
        this.common = common;
        this.transformations = transformations;
    }

    /** Transforms the point in place to graphical coordinates. */
    public void calcGP(DPoint3 p) {
        // Transforms under the monitor of the shared common object, the same one its synchronized
        // setters take, so the transformation is not changed halfway through.
        synchronized (common) {
            transformations.transform(p);
        }
    }

    /** @return the pixel nearest to the graphical position of the molecule point */
    public Point calcGP(double x, double y, double z) {
        // A fresh point, so no caller's coordinates are transformed in place.
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        // Rounded, not truncated: 2.6 gives 3 and -2.6 gives -3.
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    /** @return a copy of the molecule to screen transformation */
    public CTransform3D getTransformMatrix() {
        return transformations.getTransformMatrix();
    }

    /** @return a copy of the view (rotation) transformation */
    public CTransform3D getViewTransformMatrix() {
        return transformations.getViewTransform();
    }
}
