package beldetia.marvin.sketch.hit;

import java.awt.geom.Point2D;

/**
 * An object on the canvas that the pointer can hit.
 */
public interface Hitable {
    /**
     * Tells whether the screen point lies within {@code radius} of this object.
     */
    boolean contains(Point2D p, double radius);

    /** The pointed object that a hit on this object selects. */
    PointedObject getAsPointedObject();
}
