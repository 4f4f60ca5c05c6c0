package com.beldetia.alchemist.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class ProgressLabel extends JLabel {

    private static final long serialVersionUID = 419592866628404610L;
    private static final int DEFAULT_MARGIN = 2;

    public static final String LINE_LOW_COLOR = "lineLowColor";
    public static final String LINE_HIGH_COLOR = "lineHighColor";
    public static final String VALUE = "value";
    public static final String MAXIMUM = "maximum";
    public static final String LINE_THICKNESS = "lineThickness";
    public static final String LINE_POSITION = "linePosition";

    /**
     * Initializers run after the JLabel constructor, so both colors start as the label's
     * foreground at that time.
     */
    private Color lineLowColor = getForeground();
    private Color lineHighColor = getForeground();
    private long value = 0L;
    private long maximum = 100L;
    private int lineThickness = DEFAULT_MARGIN;
    private int linePosition = SwingConstants.SOUTH;

    /**
     * Construct a <code>ProgressLabel</code> with no text.
     */
    public ProgressLabel() {
        init();
    }

    /**
     * Construct a <code>ProgressLabel</code> with the specified text.
     *
     * @param text the text to be displayed by the label.
     */
    public ProgressLabel(final String text) {
        super(text);
        init();
    }

    /**
     * Prepare the bottom margin, and setup the border of the label.
     */
    private void init() {
        // Installs the line margin around the current border. getBorder returns only the outside
        // part, so this adds no nesting.
        setBorder(getBorder());
    }

    /**
     * Sets the maximum of this <code>ProgressLabel</code> to the specified
     * value. If the value of this progress is over the newly set maximum value,
     * then that is dropped to maximum.<br />
     * The maximum parameter can not have a negative value.
     *
     * @param nMax the new maximum value to set.
     */
    public void setMaximum(final long nMax) {
        if (nMax >= 0) {
            // The new maximum is stored before any clamping, because setValue checks against
            // getMaximum.
            final long oldValue = getMaximum();
            this.maximum = nMax;
            firePropertyChange(MAXIMUM, oldValue, nMax);
            // Clamping through setValue also fires a VALUE event and repaints. Only one branch
            // repaints.
            if (value > nMax) {
                setValue(nMax);
            } else {
                repaint();
            }
        } else {
            throw new IllegalArgumentException("Maximum can not be negative.");
        }
    }

    /**
     * Gets the maximum value of this <code>ProgressLabel</code> component.
     *
     * @return the maximum value of this component.
     */
    public long getMaximum() {
        return maximum;
    }

    /**
     * Sets the current position with the value specified in parameter. The
     * value should be fit into the range of [0, getMaximum()]. The value
     * specified is out of the range a RuntimeException is thrown instead.
     *
     * @param nValue the new value to set.
     */
    public void setValue(final long nValue) {
        // Both ends are inclusive. A maximum of 0 therefore allows only the value 0.
        if (0 <= nValue && nValue <= getMaximum()) {
            final long oldValue = getValue();
            this.value = nValue;
            firePropertyChange(VALUE, oldValue, nValue);
            repaint();
        } else {
            throw new IllegalArgumentException("Value '" + nValue + "' should be in [ 0 .. "
                    + getMaximum() + " ] range.");
        }
    }

    /**
     * Gets the current value of this progress label.
     *
     * @return the current value of this progress.
     */
    public long getValue() {
        return value;
    }

    /**
     * Sets the color the limiter will be drawn.
     *
     * @param lineColor the new color to set
     */
    public void setLineColor(final Color lineColor) {
        setLineLowColor(lineColor);
        setLineHighColor(lineColor);
    }

    /**
     * Sets the color the limiter's low color. This will be the start color if
     * a gradient is drawn.
     *
     * @param lineLowColor the new color to set
     */
    public void setLineLowColor(final Color lineLowColor) {
        final Color oldColor = getLineLowColor();
        this.lineLowColor = lineLowColor;
        firePropertyChange(LINE_LOW_COLOR, oldColor, lineLowColor);
        repaint();
    }

    /**
     * Gets the low value of the limiter. This value is the start value of
     * the gradient generated. This is only meaningful, when a gradient is
     * drawn.
     *
     * @return low color of limiter
     */
    public Color getLineLowColor() {
        return lineLowColor;
    }

    /**
     * Sets the color the limiter's high color. This will be the end color if
     * a gradient is drawn.
     *
     * @param lineHighColor the new color to set
     */
    public void setLineHighColor(final Color lineHighColor) {
        final Color oldColor = getLineHighColor();
        this.lineHighColor = lineHighColor;
        firePropertyChange(LINE_HIGH_COLOR, oldColor, lineHighColor);
        repaint();
    }

    /**
     * Gets the high value of the limiter. This value is the end value of the
     * gradient generated. This is only meaningful, when a gradient is drawn.
     *
     * @return high color value of limiter
     */
    public Color getLineHighColor() {
        return lineHighColor;
    }

    /**
     * Gets the thickness of the line.
     *
     * @return line's thickness
     */
    public int getLineThickness() {
        return lineThickness;
    }

    /**
     * Sets the thickness of the line.
     *
     * @param nThickness of the line
     */
    public void setLineThickness(final int nThickness) {
        final int oldThickness = getLineThickness();
        this.lineThickness = nThickness;
        // Rebuilds the margin so the reserved space follows the new thickness.
        setBorder(getBorder()); // firing event
        firePropertyChange(LINE_THICKNESS, oldThickness, nThickness);
        repaint();
    }

    @Override
    public void setBorder(final Border border) {
        final Border lineMargin;
        if (SwingConstants.NORTH == getLinePosition()) {
            lineMargin = BorderFactory.createEmptyBorder(getLineThickness() + DEFAULT_MARGIN, 0, 0, 0);
        } else {
            lineMargin = BorderFactory.createEmptyBorder(0, 0, getLineThickness() + DEFAULT_MARGIN, 0);
        }
        // The caller's border is kept outside, and an empty margin of thickness + 2 pixels is
        // reserved on the line's edge for the line to be drawn in. For example, a thickness of 2
        // reserves 4 pixels.
        super.setBorder(BorderFactory.createCompoundBorder(border, lineMargin));
    }

    @Override
    public Border getBorder() {
        Border retval = super.getBorder();
        // Returns only the caller's border and hides the reserved margin. This lets
        // setBorder(getBorder()) rebuild the margin repeatedly without nesting compound borders.
        if (retval instanceof CompoundBorder) {
            retval = ((CompoundBorder) retval).getOutsideBorder();
        }
        return retval;
    }

    /**
     * Gets the position of the line this can be only north or south position.
     *
     * @return line position, the default value is SwingConstants.SOUTH
     */
    public int getLinePosition() {
        return linePosition;
    }

    /**
     * Sets the position of the line. The possible values are SwingConstants.NORTH
     * or SwingConstants.SOUTH.
     *
     * @param nLinePosition position of the line
     */
    public void setLinePosition(final int nLinePosition) {
        if (SwingConstants.NORTH == nLinePosition || SwingConstants.SOUTH == nLinePosition) {
            final int oldValue = getLinePosition();
            this.linePosition = nLinePosition;
            // Rebuilds the margin so the reserved space moves to the new edge.
            setBorder(getBorder());
            firePropertyChange(LINE_POSITION, oldValue, nLinePosition);
            repaint();
        } else {
            throw new IllegalArgumentException("Only SwingConstants.NORTH and SwingConstants.SOUTH allowed.");
        }
    }

    @Override
    public void paint(final Graphics graphics) {
        super.paint(graphics);
        // The bar length is proportional to value / maximum of the inner width, that is the full
        // width less the horizontal insets. For example, an inner width of 200, a maximum of 100
        // and a value of 50 gives 100.
        final int width = (int) ((float) (getWidth() - getInsets().left - getInsets().right)
                / (float) getMaximum() * (float) getValue());
        // Works on a copy so the paint and state set here do not leak into the caller's Graphics.
        // The copy is disposed at the end.
        final Graphics2D g2 = (Graphics2D) graphics.create();
        final int y;
        if (SwingConstants.NORTH == getLinePosition()) {
            // The top inset includes thickness + 2. This puts the line at the outside border's top
            // edge, above a 2 pixel gap before the text.
            y = getInsets().top - getLineThickness() - DEFAULT_MARGIN;
        } else {
            // The bottom inset includes thickness + 2. The line starts 2 pixels below the content
            // and ends at the outside border's bottom edge.
            y = getHeight() - getInsets().bottom + DEFAULT_MARGIN;
        }
        // The gradient spans the whole inner width, not just the filled part. A partial bar
        // therefore shows only the low end of the color range.
        g2.setPaint(new GradientPaint(getInsets().left, 0f, getLineLowColor(),
                getWidth() - getInsets().left - getInsets().right, 0f, getLineHighColor()));
        g2.fillRect(getInsets().left, y, width, getLineThickness());
        g2.dispose();
    }

}
