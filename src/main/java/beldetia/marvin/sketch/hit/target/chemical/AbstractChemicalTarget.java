/*
 * Base class for chemical hit targets that holds the painter transformations. It provides helpers
 * that move model coordinates and lengths into the graphical space where hit points are tested.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.struc.DPoint3;

import java.awt.geom.Point2D;

public abstract class AbstractChemicalTarget implements Hitable {

    protected MolPainterTransformations transforms;

    AbstractChemicalTarget(MolPainterTransformations transforms) {
        this.transforms = transforms;
    }

    protected Point2D transformToGraphical(DPoint3 point) {
        // The point is copied before the in-place transform, so the caller's model coordinate is
        // left unchanged.
        DPoint3 p = new DPoint3(point);
        transforms.getTransformMatrix().transform(p);
        return p.toPoint2D();
    }

    protected double scaleToGraphicalDistance(double distance) {
        // Only the scale applies to a length, with no translation. For example, a length of 1.5 at
        // scale 20 becomes 30.
        return transforms.getTransformScale() * distance;
    }

}
