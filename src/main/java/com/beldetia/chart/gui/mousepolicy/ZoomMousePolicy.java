/*
 * Pans the visible area by dragging and zooms it with the wheel. Each handler returns early when
 * options exist but are invalid; null options let it proceed. A press stores the pointer, each
 * drag translates by the pixel distance since the previous event, and a release clears it. A drag
 * without a stored point therefore only records its start. cursorCentered makes zooming centre on
 * the pointer.
 */
package com.beldetia.chart.gui.mousepolicy;

import com.beldetia.chart.gui.ZoomableChartComponent;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class ZoomMousePolicy
        extends DefaultMousePolicy {

    private Point lastMouseLocation;

    protected final ZoomableChartComponent component;

    private boolean cursorCentered;

    public ZoomMousePolicy(ZoomableChartComponent component) {
        super(component);
        this.component = component;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (component.getOptions() != null && !component.getOptions().isValid()) {
            return;
        }
        lastMouseLocation = null;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (component.getOptions() != null && !component.getOptions().isValid()) {
            return;
        }
        lastMouseLocation = e.getPoint();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (component.getOptions() != null && !component.getOptions().isValid()) {
            return;
        }
        // From (100,50) to (90,60) the translation is (10,10), or (-10,10) on a reversed domain:
        // the horizontal delta is last minus current, the vertical is current minus last.
        final int reverse = component.getTransformer().isReverseDomain() ? -1 : 1;
        if (lastMouseLocation != null) {
            component.translateVisibleArea(reverse * (lastMouseLocation.x - e.getX()), e.getY() - lastMouseLocation.y);
        }
        lastMouseLocation = e.getPoint();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (component.getOptions() != null && !component.getOptions().isValid()) {
            return;
        }
        // One zoom step per wheel notch: positive rotation zooms out, negative zooms in, and zero
        // does nothing.
        if (e.getWheelRotation() > 0) {
            for (int i = 0; i < e.getWheelRotation(); i++) {
                if (cursorCentered) {
                    component.zoomOut(e.getX(), e.getY());
                } else {
                    component.zoomOut();
                }
            }
        } else {
            for (int i = 0; i > e.getWheelRotation(); i--) {
                if (cursorCentered) {
                    component.zoomIn(e.getX(), e.getY());
                } else {
                    component.zoomIn();
                }
            }
        }
    }

    public boolean getCursorCentered() {
        return cursorCentered;
    }

    public void setCursorCentered(boolean cursorCentered) {
        this.cursorCentered = cursorCentered;
    }
}
