package beldetia.marvin.sketch.events;

/**
 * Receives the mouse events of the sketch canvas, in canvas (screen) coordinates.
 */
public interface CanvasEventListener {
    /**
     * Positions are those of the AWT event on the canvas component.
     */
    void mouseDragged(CanvasMouseEvent e);
    void mouseMoved(CanvasMouseEvent e);
    void mouseClicked(CanvasMouseEvent e);
    void mousePressed(CanvasMouseEvent e);
    void mouseReleased(CanvasMouseEvent e);
    void mouseEntered(CanvasMouseEvent e);
    void mouseExited(CanvasMouseEvent e);
}
