/*
 * Joins the AWT button, motion and wheel listener interfaces so one object handles every mouse
 * event.
 */
package com.beldetia.chart.gui.mousepolicy;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public interface MousePolicy
        extends MouseListener,
        MouseWheelListener,
        MouseMotionListener {
}
