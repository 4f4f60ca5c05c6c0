package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.model.scaling.RelativeScaleModel;
import com.beldetia.chart.model.scaling.ScaleModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * All options for the general use in renderering.
 */
public class RenderOptions extends ComponentAdapter implements Cloneable {

    /**
     * Every change to the domain, range or pixel intervals fires VALID so that listeners
     * recompute. Colours and visibility flags fire nothing.
     */
    private boolean displayLegend = false;

    private Interval<Double> domain;
    private Interval<Double> range;
    private Interval<Integer> verticalPixels;
    private Interval<Integer> horizontalPixels;

    private transient ScaleModel gridscaler, countscaler;

    private transient boolean verticalScaling = true;
    private transient boolean verticalGridline = true;
    private transient boolean horizontalScaling = true;
    private transient boolean horizontalGridline = true;

    private Color highlightColor = Color.cyan;
    private Color selectionColor = Color.red;
    private Color backgroundColor = Color.white;
    private Color gridlineColor = Color.gray;
    private Color scalingBackgroundColor = Color.white;

    /** Property key. If property for this returns false the valid value (eg. set ranges) list has changed. */
    public static final String VALID = "valid";

    /** Offset for left margin in pixel. */
    private int horizontalShift = 0;

    /** Offset for top margin in pixel. */
    private int verticalShift = 0;

    /** Horizontal pixel limit to the right. */
    private int horizontalLimit = 0;

    /** Vertical pixel limit to the bottom. */
    private int verticalLimit = 0;

    /** Change information support. */
    protected final transient PropertyChangeSupport propertyChange = new SwingPropertyChangeSupport(this);

    private Color outlineColor = Color.black;

    private Insets insets = new Insets(0, 0, 0, 0);

    /** Default constructor. */
    public RenderOptions() {
        this.gridscaler = new RelativeScaleModel(0.0, 0.0, 10, 10);
        this.countscaler = new RelativeScaleModel(0.0, 0.0, 10, 10);
    }

    /**
     * @param range
     *            the range value interval
     * @param domain
     *            the domain value interval
     */
    public RenderOptions(final Interval<Double> range, final Interval<Double> domain) {
        // The setters dereference their argument, so a null range or domain throws here.
        this();
        setRange(range);
        setDomain(domain);
    }

    /** @return the domain interval */
    public Interval<Double> getDomain() {
        return this.domain;
    }

    /** @param domain
     *            the domain interval to set */
    public final void setDomain(final Interval<Double> domain) {
        // Equal intervals are ignored so that no redundant VALID event is fired. A null argument
        // throws a NullPointerException.
        if (!domain.equals(this.domain)) {
            this.domain = domain;
            invalidate();
        }
    }

    /** @return the range interval */
    public Interval<Double> getRange() {
        return this.range;
    }

    /** @param range
     *            the range interval to set */
    public final void setRange(final Interval<Double> range) {
        if (!range.equals(this.range)) {
            this.range = range;
            invalidate();
        }
    }

    /** @return vertical pixels */
    public Interval<Integer> getVerticalPixels() {
        return this.verticalPixels;
    }

    /** @param verticalPixels
     *            vertical pixels to set */
    public void setVerticalPixels(final Interval<Integer> verticalPixels) {
        // The stored interval is the drawable area: the component extent shrunk by the shift and
        // top inset at the start, and by the limit and bottom inset at the end. For instance,
        // 0..400 with shift 10, limit 20 and insets of 5 becomes 15..375.
        final Interval<Integer> verticalChanged = new Interval<Integer>(verticalPixels.getMin() + verticalShift
                + insets.top, verticalPixels.getMax() - verticalLimit - insets.bottom);
        if (!verticalChanged.equals(this.verticalPixels)) {
            this.verticalPixels = verticalChanged;
            invalidate();
        }
    }

    /** @return horizontalPixels */
    public Interval<Integer> getHorizontalPixels() {
        return this.horizontalPixels;
    }

    /** @param horizontalPixels
     *            the horizontalPixel to set */
    public void setHorizontalPixels(final Interval<Integer> horizontalPixels) {
        // Same as the vertical case: the left shift and inset are added, and the right limit and
        // inset are subtracted.
        final Interval<Integer> horizontalChanged = new Interval<Integer>(horizontalPixels.getMin()
                + horizontalShift + insets.left, horizontalPixels.getMax() - horizontalLimit - insets.right);
        if (!horizontalChanged.equals(this.horizontalPixels)) {
            this.horizontalPixels = horizontalChanged;
            invalidate();
        }
    }

    /** @return the highlight color for selection */
    public Color getHighlightColor() {
        return this.highlightColor;
    }

    /** @param highlightColor
     *            the highlight color to set */
    public void setHighlightColor(final Color highlightColor) {
        this.highlightColor = highlightColor;
    }

    @Override
    public void componentResized(final ComponentEvent e) {
        // The insets must be read before the pixel setters run, because those setters use them.
        // The cast assumes the listener is only attached to a JComponent.
        insets = ((JComponent) e.getComponent()).getInsets();
        setHorizontalPixels(new Interval<Integer>(0, e.getComponent().getWidth()));
        setVerticalPixels(new Interval<Integer>(0, e.getComponent().getHeight()));
        e.getComponent().repaint();

        // The root is repainted as well, so surrounding parts that depend on the new size are
        // refreshed.
        Component root = SwingUtilities.getRoot(e.getComponent());
        if (root != null) {
            root.repaint();
        }
    }

    /** @return true if intervals are usable */
    public boolean isValid() {
        // Usable only when all four intervals are set and each has a strictly positive extent. An
        // empty or inverted interval therefore counts as invalid.
        return verticalPixels != null && this.horizontalPixels != null && this.domain != null && this.range != null
                && 0 < getSizeOfDouble(domain) && 0 < getSizeOfDouble(range) && 0 < getSizeOfInt(verticalPixels)
                && 0 < getSizeOfInt(horizontalPixels);
    }

    /**
     * @param interval with integer limits
     * @return size of the interval
     */
    public static int getSizeOfInt(final Interval<Integer> interval) {
        return interval.getMax() - interval.getMin();
    }

    /**
     * @param interval with double limits
     * @return size of the interval
     */
    public static double getSizeOfDouble(final Interval<Double> interval) {
        return interval.getMax() - interval.getMin();
    }

    /** Fires a change of the valid property. */
    private void invalidate() {
        // The old and new values differ, so the event is always delivered.
        // SwingPropertyChangeSupport handles the delivery thread.
        propertyChange.firePropertyChange(VALID, true, false);
    }

    /** @return <code>true</code> iff the vertical scaling is visible */
    public boolean isVerticalScalingVisible() {
        return verticalScaling;
    }

    /** @param visible
     *            set vertical scaling visible */
    public void setVerticalScalingVisible(final boolean visible) {
        this.verticalScaling = visible;
    }

    /** @return <code>true</code> iff the vertical gridline is visible */
    public boolean isVerticalGridlineVisible() {
        return verticalGridline;
    }

    /** @param visible
     *            set vertical gridline visible */
    public void setVerticalGridlineVisible(final boolean visible) {
        this.verticalGridline = visible;
    }

    /** @return <code>true</code> iff the horizontal scaling is visible */
    public boolean isHorizontalScalingVisible() {
        return horizontalScaling;
    }

    /** @param visible
     *            set horizontal scaling visible */
    public void setHorizontalScalingVisible(final boolean visible) {
        this.horizontalScaling = visible;
    }

    /** @return <code>true</code> iff the horizontal gridline is visible */
    public boolean isHorizontalGridlineVisible() {
        return horizontalGridline;
    }

    /** @param visible
     *            set horizontal gridline visible */
    public void setHorizontalGridlineVisible(final boolean visible) {
        this.horizontalGridline = visible;
    }

    /** @return backgroundColor */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /** @param backgroundColor
     *            the backgroundColor to set */
    public void setBackgroundColor(final Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** @return gridlineColor */
    public Color getGridlineColor() {
        return gridlineColor;
    }

    /** @param gridlineColor
     *            the gridlineColor to set */
    public void setGridlineColor(final Color gridlineColor) {
        this.gridlineColor = gridlineColor;
    }

    /** @return scalingBackgroundColor */
    public Color getScalingBackgroundColor() {
        return scalingBackgroundColor;
    }

    /** @param scalingBackgroundColor
     *            the scalingBackgroundColor to set */
    public void setScalingBackgroundColor(final Color scalingBackgroundColor) {
        this.scalingBackgroundColor = scalingBackgroundColor;
    }

    /**
     * For property change support.
     *
     * @return change support
     */
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChange;
    }

    /** @return gridscaler */
    public ScaleModel getGridScaler() {
        return gridscaler;
    }

    /** @return countscaler */
    public ScaleModel getCountScaler() {
        return countscaler;
    }

    /** @param gridscaler
     *            the gridscaler to set */
    public void setGridScaler(final ScaleModel gridscaler) {
        this.gridscaler = gridscaler;
    }

    /** @param countscaler
     *            the countscaler to set */
    public void setCountScaler(final ScaleModel countscaler) {
        this.countscaler = countscaler;
    }

    /** @return horizontalShift */
    public int getHorizontalShift() {
        return horizontalShift;
    }

    /** @param horizontalShift
     *            Offset for left margin in pixel. */
    public void setHorizontalShift(final int horizontalShift) {
        // The stored interval already has the old shift applied. That old shift is swapped for the
        // new one in place, which mutates the interval object that callers may hold.
        if (horizontalShift != this.horizontalShift) {
            if (getHorizontalPixels() != null) {
                getHorizontalPixels().setMin(
                        getHorizontalPixels().getMin() - this.horizontalShift + horizontalShift);
            }
            this.horizontalShift = horizontalShift;
            invalidate();
        }
    }

    /** @return verticalShift */
    public int getVerticalShift() {
        return verticalShift;
    }

    /** @param verticalShift
     *            Offset for top margin in pixel. */
    public void setVerticalShift(final int verticalShift) {
        if (verticalShift != this.verticalShift) {
            if (getVerticalPixels() != null) {
                getVerticalPixels().setMin(getVerticalPixels().getMin() - this.verticalShift + verticalShift);
            }
            this.verticalShift = verticalShift;
            invalidate();
        }
    }

    /** @return horizontalLimit */
    public int getHorizontalLimit() {
        return horizontalLimit;
    }

    /** @param horizontalLimit
     *            the horizontalLimit to set */
    public void setHorizontalLimit(final int horizontalLimit) {
        // The limit trims the maximum, so raising the limit lowers the maximum by the difference.
        if (horizontalLimit != this.horizontalLimit) {
            if (getHorizontalPixels() != null) {
                getHorizontalPixels().setMax(
                        getHorizontalPixels().getMax() + this.horizontalLimit - horizontalLimit);
            }
            this.horizontalLimit = horizontalLimit;
            invalidate();
        }
    }

    /** @return verticalLimit */
    public int getVerticalLimit() {
        return verticalLimit;
    }

    /** @param verticalLimit
     *            the verticalLimit to set */
    public void setVerticalLimit(final int verticalLimit) {
        if (verticalLimit != this.verticalLimit) {
            if (getVerticalPixels() != null) {
                getVerticalPixels().setMax(getVerticalPixels().getMax() + this.verticalLimit - verticalLimit);
            }
            this.verticalLimit = verticalLimit;
            invalidate();
        }
    }

    /**
     * Gives back the true pixel limits for the graphs.
     *
     * @return graph width pixel size
     */
    public int getWidth() {
        // This reverses the adjustments made in the pixel setters and recovers the full component
        // extent. It throws if the pixels have not been set yet.
        return getHorizontalPixels().getMax() - getHorizontalPixels().getMin() + horizontalLimit + horizontalShift
                + insets.left + insets.right;
    }

    /**
     * Gives back the true pixel limits for the graphs.
     *
     * @return graph height pixel size
     */
    public int getHeight() {
        return getVerticalPixels().getMax() - getVerticalPixels().getMin() + verticalLimit + verticalShift
                + insets.top + insets.bottom;
    }

    /** @return selectionColor */
    public Color getSelectionColor() {
        return selectionColor;
    }

    /** @param selectionColor
     *            the selectionColor to set */
    public void setSelectionColor(final Color selectionColor) {
        this.selectionColor = selectionColor;
    }

    /** @return displayLegend */
    public boolean isDisplayLegend() {
        return displayLegend;
    }

    /** @param displayLegend
     *            the displayLegend to set */
    public void setDisplayLegend(final boolean displayLegend) {
        this.displayLegend = displayLegend;
    }

    /**
     * @return area of domain-range rectangle
     */
    public Area<Double> getArea() {
        return new Area<Double>(getDomain(), getRange());
    }

    /** @return outlineColor */
    public Color getOutlineColor() {
        return outlineColor;
    }

    /** @param outlineColor
     *            the outlineColor to set */
    public void setOutlineColor(final Color outlineColor) {
        this.outlineColor = outlineColor;
    }

    /** Gives back the insets of the panel. */
    public Insets getInsets() {
        return insets;
    }
}
