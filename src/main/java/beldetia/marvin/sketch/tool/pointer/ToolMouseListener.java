/*
 * Canvas listener that passes the coordinates of each mouse event it gets, of any of the seven
 * types, to the Pointer given at construction.
 */
package beldetia.marvin.sketch.tool.pointer;

import beldetia.marvin.sketch.events.CanvasEventListener;
import beldetia.marvin.sketch.events.CanvasMouseEvent;

public class ToolMouseListener implements CanvasEventListener {

    /**
     * Set once in the constructor; every handler writes through it.
     */
    private Pointer pointer;

    public ToolMouseListener(Pointer handle) {
        this.pointer = handle;
    }

    /**
     * Common path for all handlers, so every event type updates the location in the same way.
     */
    private void updatePointerLocation(int x, int y) {
        pointer.setPointerLocation(x, y);
    }


    @Override
    public void mouseDragged(CanvasMouseEvent e) {
        updatePointerLocation(e.getX(), e.getY());
    }

    @Override
    public void mouseMoved(CanvasMouseEvent e) {
        updatePointerLocation(e.getX(), e.getY());
    }

    @Override
    public void mouseClicked(CanvasMouseEvent e) {
        updatePointerLocation(e.getX(), e.getY());
    }

    @Override
    public void mousePressed(CanvasMouseEvent e) {
        updatePointerLocation(e.getX(), e.getY());
    }

    @Override
    public void mouseReleased(CanvasMouseEvent e) {
        updatePointerLocation(e.getX(), e.getY());
    }

    @Override
    public void mouseEntered(CanvasMouseEvent e) {
        updatePointerLocation(e.getX(), e.getY());
    }

    @Override
    public void mouseExited(CanvasMouseEvent e) {
        // Exiting the canvas also stores the exit position, so the pointer keeps the last
        // coordinates seen instead of being cleared.
        updatePointerLocation(e.getX(), e.getY());
    }
}
