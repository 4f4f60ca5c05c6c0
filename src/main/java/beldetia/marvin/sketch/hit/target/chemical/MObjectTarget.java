package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.MObject;

import java.awt.geom.Point2D;

/**
 * Hit target of a graphical object: near one of its points, in screen coordinates.
 */
public class MObjectTarget extends AbstractChemicalTarget {

    private final MObject obj;

    MObjectTarget(MObject obj, MolPainterTransformations transforms) {
        super(transforms);
        this.obj = obj;
    }

    @Override
    public boolean contains(Point2D point, double hitRadius) {
        // The object measures the distance itself with the current transform matrix, because it
        // may be a line, box or curve and not a single point.
        return obj.distanceFrom(point.getX(), point.getY(), transforms.getTransformMatrix())
                < hitRadius;
    }

    @Override
    public PointedObject getAsPointedObject() {
        return new MObjectPO(obj);
    }
}
