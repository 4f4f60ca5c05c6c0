package com.beldetia.chart.objects;

import java.awt.event.MouseEvent;

/**
 * A chart object the user handles with the mouse: the chart component's mouse policy passes it
 * the events of the pointer near it.
 */
public abstract class ControlObject extends ChartObject {

    /**
     * A double click comes as a second call with a click count of 2, after the call for the first
     * click.
     */
    public abstract void mouseClicked(MouseEvent e);

    public abstract void mousePressed(MouseEvent e);

    public abstract void mouseReleased(MouseEvent e);

    public abstract void mouseDragged(MouseEvent e);

    public abstract void mouseMoved(MouseEvent e);

    /** The pointer came near the object. */
    public abstract void mouseEntered(MouseEvent e);

    /** The pointer left the object. */
    public abstract void mouseExited(MouseEvent e);
}
