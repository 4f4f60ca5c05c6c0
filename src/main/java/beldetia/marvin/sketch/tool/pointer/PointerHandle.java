/*
 * Keeps the latest mouse position and finds the drawing object under it. An inner listener is
 * created once and registered on a tool owner, and every mouse event it gets overwrites the stored
 * location. getPointedObject then builds a detection target from the context's document and view
 * transformations and returns the first hit object near that location.
 */
package beldetia.marvin.sketch.tool.pointer;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.events.CanvasEventListener;
import beldetia.marvin.sketch.events.CanvasMouseEvent;
import beldetia.marvin.sketch.hit.DetectionTarget;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.DefaultDetectionTarget;
import beldetia.marvin.sketch.tool.ToolOwner;

import java.awt.geom.Point2D;
import java.util.LinkedList;

public class PointerHandle implements Pointer {

    /**
     * Created once at field initialisation, so the same instance is added and removed and removal
     * matches the earlier registration.
     */
    CanvasEventListener listener = createListener();
    LinkedList<Point2D> pointerLocations = new LinkedList<Point2D>();
    /**
     * A single mutable point that each mouse event overwrites.
     */
    Point2D currentPointerLocation = new Point2D.Double();


    @Override
    public void setPointerLocation(int x, int y) {
        // Updates the shared point in place instead of replacing it.
        currentPointerLocation.setLocation(x, y);
    }

    @Override
    public double getPointerMovementAngle() {
        return 0;
    }

    @Override
    public Point2D getPointerMovementVector() {
        return null;
    }

    @Override
    public PointedObject getPointedObject(EditorContext context, TargetCollector... collectors) {
        PointedObject pointedObject = null;
        // A null context gives null, the same result as no hit.
        if (context != null) {
            DetectionTarget target = new DefaultDetectionTarget(context.getDocument(), context.getTransformations());
            for (TargetCollector collector : collectors) {
                target.addCollector(collector);
            }
            // The location is copied so that detection works on a fixed point. The hit radius is
            // the stick distance times the absolute view scale; for example, a stick distance of
            // 10 at scale -2 gives a radius of 20.
            pointedObject = detectHit(target, new Point2D.Double(currentPointerLocation.getX(), currentPointerLocation.getY()), context.getStickDistance() * Math.abs(context.getTransformations().getTransformMatrix().getScale()));
        }
        return pointedObject;
    }

    @Override
    public void addListeners(ToolOwner owner) {
        owner.addCanvasEventListener(listener);
    }

    @Override
    public void removeListeners(ToolOwner owner) {
        owner.removeCanvasEventListener(listener);
    }

    private PointedObject detectHit(DetectionTarget target, Point2D location, double hitRadius) {
        // The first object that contains the location wins, in the order the target returns them;
        // later matches are ignored.
        for (Hitable obj : target.getHitableObjects()) {
            if (obj.contains(location, hitRadius)) {
                return obj.getAsPointedObject();
            }
        }
        return null;
    }

    private CanvasEventListener createListener() {
        // Every mouse event type, including enter and exit, only stores the event's coordinates.
        return new CanvasEventListener() {
            @Override
            public void mouseDragged(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            @Override
            public void mouseMoved(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            @Override
            public void mouseClicked(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            @Override
            public void mousePressed(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            @Override
            public void mouseReleased(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            @Override
            public void mouseEntered(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }

            @Override
            public void mouseExited(CanvasMouseEvent e) {
                setPointerLocation(e.getX(), e.getY());
            }
        };
    }


}
