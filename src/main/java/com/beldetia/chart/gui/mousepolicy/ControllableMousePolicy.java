/*
 * Routes mouse events either to a control object on the chart or to the inherited zoom and pan
 * behaviour. A press within 10 pixels of a control object grabs it, and that object then receives
 * the drags and the release. Without a grab, pointer moves track a hover object with entered,
 * moved and exited events and a hand cursor.
 */
package com.beldetia.chart.gui.mousepolicy;

import com.beldetia.chart.gui.ZoomableChartComponent;
import com.beldetia.chart.objects.ChartObject;
import com.beldetia.chart.objects.ControlObject;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class ControllableMousePolicy
        extends ZoomMousePolicy {

    private ControlObject controlObject = null;
    private ControlObject hoverObject = null;

    public ControllableMousePolicy(ZoomableChartComponent component) {
        super(component);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (controlObject != null) {
            component.setCursor(new Cursor(Cursor.HAND_CURSOR));
            controlObject.mouseReleased(e);
        } else if (getClosest(e.getPoint(), 10) != null) {
            component.setCursor(new Cursor(Cursor.HAND_CURSOR));
            super.mouseReleased(e);
        } else {
            super.mouseReleased(e);
        }
        // Cleared on every release, so isControlling() is false between gestures.
        controlObject = null;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        controlObject = getClosest(e.getPoint(), 10);
        if (controlObject == null) {
            super.mousePressed(e);
        } else {
            controlObject.mousePressed(e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Recomputed because the preceding release already cleared the grab.
        controlObject = getClosest(e.getPoint(), 10);
        if (controlObject != null) {
            controlObject.mouseClicked(e);
        } else {
            super.mouseClicked(e);
        }
        controlObject = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (controlObject != null) {
            controlObject.mouseDragged(e);
        } else {
            super.mouseDragged(e);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (controlObject != null) {
            return;
        }

        final ControlObject newHoverObject = getClosest(e.getPoint(), 10);
        if (newHoverObject != null) {
            component.setCursor(new Cursor(Cursor.HAND_CURSOR));

            if (hoverObject == null) {
                hoverObject = newHoverObject;
                hoverObject.mouseEntered(e);
            } else if (hoverObject.equals(newHoverObject)) {
                hoverObject.mouseMoved(e);
            } else {
                hoverObject.mouseExited(e);
                hoverObject = newHoverObject;
                hoverObject.mouseEntered(e);
            }
        } else {
            component.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

            // Leaving a hovered object only sends its exit; the superclass sees the next move.
            if (hoverObject != null) {
                hoverObject.mouseExited(e);
                hoverObject = null;
            } else {
                super.mouseMoved(e);
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * With no body here, leaving the component does not run the default policy's highlight reset.
     */
    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Scans from the last collected object back to the first and keeps a ControlObject only when
     * it is strictly closer, so the later object wins a tie. With a gate of 10, a distance of 10
     * returns the object, while 10.5 returns null, as does a chart without control objects.
     */
    protected ControlObject getClosest(Point point, double distanceGate) {
        double minDistance = Double.MAX_VALUE;
        ControlObject result = null;

        List<ChartObject> objects = new ArrayList<>();

        for (ChartObject object : component.getChart().getObjects()) {
            collectObjects(object, objects);
        }

        for (int i = objects.size() - 1; i >= 0; i--) {
            final double distance = objects.get(i).distance(point, component.getOptions(), component.getTransformer());
            if (distance < minDistance && objects.get(i) instanceof ControlObject) {
                result = (ControlObject) objects.get(i);
                minDistance = distance;
            }
        }
        if (minDistance <= distanceGate) {
            return result;
        }
        return null;
    }

    /**
     * Depth-first with the parent before its children; a null child list marks a leaf.
     */
    private void collectObjects(ChartObject object, List<ChartObject> objects) {
        objects.add(object);
        if (object.getObjects() != null) {
            for (ChartObject childObject : object.getObjects()) {
                collectObjects(childObject, objects);
            }
        }
    }

    protected boolean isControlling() {
        return !(controlObject == null);
    }

    protected boolean isHovering() {
        return !(hoverObject == null);
    }
}
