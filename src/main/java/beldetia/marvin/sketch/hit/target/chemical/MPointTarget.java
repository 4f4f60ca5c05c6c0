package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.MPoint;

import java.awt.geom.Point2D;

/**
 * Hit target of one control point of a graphical object.
 */
public class MPointTarget extends AbstractChemicalTarget {

    private final MPoint point;

    /**
     * The point has to stay in its object, and its location is read again at every test.
     */
    MPointTarget(MPoint point, MolPainterTransformations transforms) {
        super(transforms);
        this.point = point;
    }

    @Override
    public boolean contains(Point2D p, double hitRadius) {
        return transformToGraphical(point.getLocation()).distance(p) < hitRadius;
    }

    @Override
    public PointedObject getAsPointedObject() {
        // The pointed object is the control point itself, not the object it belongs to.
        return new MObjectPO(point);
    }
}
