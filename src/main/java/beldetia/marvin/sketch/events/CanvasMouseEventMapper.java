package beldetia.marvin.sketch.events;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Turns the AWT mouse events of the sketch canvas into {@link CanvasMouseEvent}s for one
 * {@link CanvasEventListener}. Two mappers are equal when they serve the same listener, so a
 * panel can find the mapper of a listener it is asked to remove.
 */
public class CanvasMouseEventMapper implements MouseListener, MouseMotionListener {

    /**
     * One mapper serves as both the mouse listener and the motion listener of the canvas.
     */
    private final CanvasEventListener listener;

    public CanvasMouseEventMapper(CanvasEventListener listener) {
        this.listener = listener;
    }

    public void mouseClicked(MouseEvent e) {
        // A new canvas event is made for every AWT event.
        listener.mouseClicked(new CanvasMouseEvent(e));
    }

    public void mousePressed(MouseEvent e) {
        listener.mousePressed(new CanvasMouseEvent(e));
    }

    public void mouseReleased(MouseEvent e) {
        listener.mouseReleased(new CanvasMouseEvent(e));
    }

    public void mouseEntered(MouseEvent e) {
        listener.mouseEntered(new CanvasMouseEvent(e));
    }

    public void mouseExited(MouseEvent e) {
        listener.mouseExited(new CanvasMouseEvent(e));
    }

    public void mouseDragged(MouseEvent e) {
        listener.mouseDragged(new CanvasMouseEvent(e));
    }

    public void mouseMoved(MouseEvent e) {
        listener.mouseMoved(new CanvasMouseEvent(e));
    }

    @Override
    public boolean equals(Object o) {
        // Listeners are compared by identity rather than equals, so a fresh mapper for the same
        // listener finds the registered one.
        return o instanceof CanvasMouseEventMapper && ((CanvasMouseEventMapper) o).listener == listener;
    }

    @Override
    public int hashCode() {
        // The identity hash matches the == comparison in equals, so equal mappers always hash
        // alike.
        return System.identityHashCode(listener);
    }
}
