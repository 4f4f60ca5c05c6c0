/*
 * Implements every canvas mouse callback with an empty body, so a listener can extend it and
 * override only the events it needs.
 */
package beldetia.marvin.sketch.events;

public class CanvasEventAdapter implements CanvasEventListener{
    public void mouseDragged (CanvasMouseEvent e){}
    public void mouseMoved (CanvasMouseEvent e){}
    public void mouseClicked (CanvasMouseEvent e){}
    public void mousePressed (CanvasMouseEvent e){}
    public void mouseReleased (CanvasMouseEvent e){}
    public void mouseEntered (CanvasMouseEvent e){}
    public void mouseExited (CanvasMouseEvent e){}
}
