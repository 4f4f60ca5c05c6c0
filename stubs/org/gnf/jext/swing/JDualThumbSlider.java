/*
 * Stand-in for JDualThumbSlider of the "org.gnf.jext" Swing extensions (a range slider with two thumbs),
 * which has no artifact on Maven Central. It keeps what MarvinSpace's toolbar uses: a horizontal track
 * from minimum to maximum with a low ("min value") and a high ("max value") thumb that the mouse drags,
 * firing ChangeEvents when a thumb moves.
 */
package org.gnf.jext.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class JDualThumbSlider extends JComponent {
    private static final int THUMB = 6;

    private int minimum = 0;
    private int maximum = 100;
    private int minValue = 25;
    private int maxValue = 75;
    private final EventListenerList changeListeners = new EventListenerList();

    public JDualThumbSlider() {
        setPreferredSize(new Dimension(90, 16));
        MouseAdapter drag = new MouseAdapter() {
            private boolean low;

            @Override
            public void mousePressed(MouseEvent e) {
                int v = valueAt(e.getX());
                low = Math.abs(v - minValue) <= Math.abs(v - maxValue);
                move(v);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                move(valueAt(e.getX()));
            }

            private void move(int v) {
                if (low)
                    setMinValue(Math.min(v, maxValue));
                else
                    setMaxValue(Math.max(v, minValue));
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    public int getMinimum() { return minimum; }

    public int getMaximum() { return maximum; }

    public int getMinValue() { return minValue; }

    public int getMaxValue() { return maxValue; }

    /** Sets the low end of the range; the thumbs are kept inside it. */
    public void setMinimum(int v) {
        minimum = v;
        if (maximum < v)
            maximum = v;
        setMinValue(minValue);
        setMaxValue(maxValue);
    }

    /** Sets the high end of the range; the thumbs are kept inside it. */
    public void setMaximum(int v) {
        maximum = v;
        if (minimum > v)
            minimum = v;
        setMaxValue(maxValue);
        setMinValue(minValue);
    }

    /** Moves the low thumb, clamped to [minimum, maximum]; pushes the high thumb up if needed. */
    public void setMinValue(int v) {
        v = clamp(v);
        if (v == minValue && maxValue >= v)
            return;
        minValue = v;
        if (maxValue < v)
            maxValue = v;
        fireStateChanged();
    }

    /** Moves the high thumb, clamped to [minimum, maximum]; pushes the low thumb down if needed. */
    public void setMaxValue(int v) {
        v = clamp(v);
        if (v == maxValue && minValue <= v)
            return;
        maxValue = v;
        if (minValue > v)
            minValue = v;
        fireStateChanged();
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : changeListeners.getListeners(ChangeListener.class))
            l.stateChanged(e);
        repaint();
    }

    private int clamp(int v) {
        return Math.max(minimum, Math.min(maximum, v));
    }

    private int valueAt(int x) {
        int w = Math.max(1, getWidth() - 2 * THUMB);
        return clamp(minimum + Math.round((x - THUMB) * (float) (maximum - minimum) / w));
    }

    private int xOf(int v) {
        int w = getWidth() - 2 * THUMB;
        return THUMB + (maximum == minimum ? 0 : (v - minimum) * w / (maximum - minimum));
    }

    @Override
    protected void paintComponent(Graphics g) {
        int y = getHeight() / 2;
        g.setColor(Color.GRAY);
        g.fillRect(THUMB, y - 1, getWidth() - 2 * THUMB, 3);
        g.setColor(getForeground());
        g.fillRect(xOf(minValue), y - 1, xOf(maxValue) - xOf(minValue), 3);
        g.fillRect(xOf(minValue) - THUMB / 2, y - THUMB, THUMB, 2 * THUMB);
        g.fillRect(xOf(maxValue) - THUMB / 2, y - THUMB, THUMB, 2 * THUMB);
    }
}
