/*
 * Contract for a component that follows the mouse on a tool owner's canvas and reports the drawing
 * object under it.
 */
package beldetia.marvin.sketch.tool.pointer;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.tool.ToolOwner;

import java.awt.geom.Point2D;

public interface Pointer {

    void addListeners(ToolOwner owner);

    void removeListeners(ToolOwner owner);

    void setPointerLocation(int x, int y);

    double getPointerMovementAngle();

    Point2D getPointerMovementVector();

    /**
     * Returns what lies under the last stored pointer location, limited to the given collectors.
     */
    PointedObject getPointedObject(EditorContext context, TargetCollector... collectors);

}
