/*
 * Shows a preview chart with a rectangular selection that the user draws, moves or resizes with
 * the first mouse button, and turns that rectangle into the chart's domain and range intervals.
 * Data and pixels stay in step both ways: setArea stores intervals and rebuilds the rectangle
 * through the transformer, and releasing the button maps the rectangle's corners back to data
 * values and calls setArea. The State field drives the mouse handling. Hovering near an edge sets
 * RESIZING, pressing picks MOVING or SELECTING, and dragging acts on whichever state is current.
 * ZoomType bit flags limit which edges may change, and the selection, state and type are all
 * pushed to the PreviewChartPainter.
 */
package com.beldetia.chart.gui;

import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.gui.painters.PreviewChartPainter;
import com.beldetia.chart.model.Chart;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.HashMap;
import java.util.Map;

public class GuidelineChartComponent extends DefaultChartComponent {

    /**
     * Property name of domain
     */
    public static final String DOMAIN = "domain";
    /**
     * Property name of range
     */
    public static final String RANGE = "range";
    /**
     * Data-unit intervals last accepted by setArea; they are the caller's own objects, on which
     * append is called with the constant intervals.
     */
    private Interval<Double> domain; // original, can be altered
    private Interval<Double> range;
    /**
     * Represents the selection
     */
    private Rectangle selection = null;
    /**
     * Radius of bounding area in which a press point is assumed to be on the segment of selection
     */
    private static final int SELECTION_BOUNDING = 4;
    /**
     * The minimum zoom level. Areas not larger than this will be ignored.
     */
    private double minimumRange = 0;
    /**
     * setArea accepts a domain only if its width is strictly greater than this; with the default
     * 0, zero-width or inverted intervals are refused.
     */
    private double minimumDomain = 0;
    /**
     * Minimum size of a selection in pixels.
     */
    private static final int MINIMUM_RECT_SIZE = 5;
    /**
     * Current type of zoom
     */
    private ZoomType type = ZoomType.ALL;
    /**
     * Zoom types used while dragging with given modifiers.
     * Modifier mask is the key, zoom type is the value
     */
    private final Map<Integer, ZoomType> selectionModes = new HashMap<>();
    /**
     * Intervals that are always included in the selected area.
     */
    private Interval<Double> constantDomain;
    /**
     * Appended to every interval accepted by setArea; null means nothing is appended.
     */
    private Interval<Double> constantRange;

    /**
     * Stores the state of the component, related to the first mouse button.
     */
    public enum State {

        /**
         * Moving the selection. press and drag occurred inside the selection
         */
        MOVING,
        /**
         * Resizing the selection. The pointer is near an edge of the selection
         */
        RESIZING,
        /**
         * Selecting a new area by dragging.
         */
        SELECTING,
        /**
         * Displaying the selection. This is the default state.
         */
        DISPLAYING,
    }
    /**
     * Changed only through setState, which also pushes the value to the painter.
     */
    private State state = State.DISPLAYING;

    public GuidelineChartComponent() {
        // A single listener instance handles both button events and motion, so it can share
        // lastPressed and resizeDirection across press, drag and release.
        MouseEventManager manager = new MouseEventManager();

        setPainter(new PreviewChartPainter());
        addMouseListener(manager);
        addMouseMotionListener(manager);

        options.setHorizontalGridlineVisible(false);
        options.setVerticalGridlineVisible(false);
        options.setVerticalScalingVisible(false);
        options.setHorizontalScalingVisible(false);

        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                /*
                 * reset selection on resize
                 */
                setSelection(createRectangleForSelection(true));
                repaint();
            }
        });
    }

    @Override
    public void setChart(Chart chart) {
        super.setChart(chart);
        // If the chart's intervals are null or too narrow, setArea ignores them and the previous
        // area stays.
        setArea(chart.getDomain(), chart.getRange());
    }

    /**
     * Sets the area for the selection. If either of the intervals are {@code null}, or not larger than the
     * minimum, the method does nothing.
     */
    public void setArea(Interval<Double> domain, Interval<Double> range) {
        // Example: with minimumDomain 0.5, a domain [1.0, 1.4] has width 0.4, which is not greater
        // than 0.5, so the whole call is a no-op and no events fire.
        if (domain != null && range != null
            && (domain.getMax() - domain.getMin()) > getMinimumDomain()
            && (range.getMax() - range.getMin()) > getMinimumRange()) {

            // The old values are captured before replacement so that the property events can
            // report them.
            Interval<Double> prevDomain = getDomain();
            Interval<Double> prevRange = getRange();
            this.domain = domain;
            if (constantDomain != null) {
                this.domain.append(constantDomain);
            }
            this.range = range;
            if (constantRange != null) {
                this.range.append(constantRange);
            }
            // The new value reported is the stored interval after any constant interval has been
            // appended.
            propertyChange.firePropertyChange(DOMAIN, prevDomain, domain);
            propertyChange.firePropertyChange(RANGE, prevRange, range);

            // The selection snaps to the accepted intervals. The rectangle is null while the
            // options are invalid.
            setSelection(createRectangleForSelection());
        }
    }

    public void resetArea() {
        // Needs a chart to have been set, since getChart() is dereferenced directly.
        setArea(getChart().getDomain(), getChart().getRange());
    }

    /**
     * Updates the selection.
     * <p>
     * Only the painter is notified about the change. No events are fired about this signal. 
     */
    public void setSelection(Rectangle selection) {
        // A null selection is stored, but the painter keeps its previous rectangle; paintComponent
        // later tries to rebuild one.
        this.selection = selection;
        if (selection != null) {
            ((PreviewChartPainter) getPainter()).setSelection(selection);
        }
        validate();
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        // The rectangle is built lazily because the options and transformer may only become valid
        // once the component is laid out; while they are invalid this yields null again and is
        // retried on the next paint.
        if (selection == null) {
            setSelection(createRectangleForSelection());
        }
        super.paintComponent(g);

    }

    public Interval<Double> getDomain() {
        return domain;
    }

    public Interval<Double> getRange() {
        return range;
    }

    private class MouseEventManager extends MouseAdapter {

        /**
         * The point of the last press, moved along with each drag in MOVING so that every drag
         * event applies only the delta since the previous one.
         */
        private Point lastPressed;
        /**
         * An edge code chosen in mouseMoved or mouseReleased and consumed by resize.
         */
        private int resizeDirection;

        @Override
        public void mouseReleased(MouseEvent event) {
            // Mouse input is ignored while options exist but are not valid; the same guard opens
            // every handler.
            if (getOptions() != null && !getOptions().isValid()) {
                return;
            }
            if (event.getButton() == MouseEvent.BUTTON1) {
                /*
                 * Apply the selection as the new area
                 */
                setArea(new Interval<Double>(
                        transformer.getDomainElement(selection.x),
                        transformer.getDomainElement(selection.x + selection.width)),
                        new Interval<Double>(
                        transformer.getRangeElement(selection.y),
                        transformer.getRangeElement(selection.y + selection.height)));


                // After applying the area, the pointer is tested against the new selection, so the
                // component goes straight back to RESIZING if the pointer still sits on an edge.
                // The test `0 <` works because NO_DIRECTION is -1 and the edge codes are 1 to 4.
                resizeDirection = resizeDirection(event.getPoint());
                if (0 < resizeDirection) {
                    setState(State.RESIZING);
                    revalidate();
                    repaint();
                } else {
                    setState(State.DISPLAYING);
                    revalidate();
                    repaint();
                }
            }
        }

        @Override
        public void mouseExited(MouseEvent event) {
            if (getOptions() != null && !getOptions().isValid()) {
                return;
            }
            // Leaving the component cancels only the hover-resize state; MOVING and SELECTING are
            // left as they are.
            if (getState() == State.RESIZING) {
                setState(State.DISPLAYING);
                revalidate();
                repaint();

            }
        }

        @Override
        public void mousePressed(MouseEvent event) {
            if (getOptions() != null && !getOptions().isValid()) {
                return;
            }
            if (event.getButton() == MouseEvent.BUTTON1) {
                lastPressed = event.getPoint();
                switch (getState()) {
                    // RESIZING was set by hovering on an edge; the press keeps it so that the
                    // following drags go to resize.
                    case RESIZING:
                        break;
                    default:
                        // MOVING is chosen only when the press is inside the selection and the
                        // selection does not cover the whole plot, tested at points 2 px inside
                        // opposite corners. Example: plot x 10..210 and y 5..105 with a full-plot
                        // selection contains (12,7) and (208,103), so a new selection starts
                        // instead.
                        if (getSelectionRectangle().contains(event.getPoint())
                            && !(getSelectionRectangle().contains(
                                        options.getHorizontalPixels().getMin() + 2,
                                        options.getVerticalPixels().getMin() + 2)
                                && getSelectionRectangle().contains(
                                        options.getHorizontalPixels().getMax() - 2,
                                        options.getVerticalPixels().getMax() - 2))) {
                            setState(State.MOVING);
                            revalidate();
                            repaint();
                        } else {
                            setState(State.SELECTING);
                            revalidate();
                            repaint();
                        }
                }

            }
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            if (getOptions() != null && !getOptions().isValid()) {
                return;
            }
            // Keys are stored with BUTTON1_MASK OR'ed in, and drag modifiers from button 1 include
            // that mask, so only an exact modifier combination overrides the default type. For
            // example, setSelectionMode(SHIFT_MASK, VERTICAL) applies only while Shift alone is
            // held.
            ZoomType mode = type;
            if (selectionModes.containsKey(event.getModifiers())) {
                mode = selectionModes.get(event.getModifiers());
            }

            switch (getState()) {
                case RESIZING:
                    resize(event);
                    break;
                case DISPLAYING:
                    break;
                case MOVING:
                    int x = selection.x;
                    int y = selection.y;
                    // The selection moves by the drag delta, clamped to [min, max - width].
                    // Example: plot max 210, width 50, x 150, drag +40 gives 190, clamped to 160.
                    // An axis the mode does not allow keeps its position.
                    if (mode.left() && mode.right()) {
                        x = Math.max(
                                options.getHorizontalPixels().getMin(),
                                getSelectionRectangle().x + event.getX() - lastPressed.x);
                        x = Math.min(x,
                                options.getHorizontalPixels().getMax() - getSelectionRectangle().width);
                    }
                    if (mode.top() && mode.bottom()) {
                        y = Math.max(
                                options.getVerticalPixels().getMin(),
                                getSelectionRectangle().y + event.getY() - lastPressed.y);
                        y = Math.min(y,
                                options.getVerticalPixels().getMax() - getSelectionRectangle().height);
                    }
                    setSelection(new Rectangle(x, y,
                            getSelectionRectangle().width, getSelectionRectangle().height));
                    // Resetting lastPressed makes the next drag incremental; otherwise the delta
                    // would accumulate.
                    lastPressed = event.getPoint();
                    break;
                case SELECTING:
                    /*
                     * Create rectangle for points
                     */
                    setSelection(createRectangleForPoints(mode, event.getPoint(), lastPressed));
                    break;
            }

            revalidate();
            repaint();
        }

        /**
         * Uses the component's type rather than the modifier mode, so modifiers do not affect
         * resizing. Each edge moves only if the resulting size stays above MINIMUM_RECT_SIZE and
         * the edge stays inside the plot pixels; otherwise the event is dropped.
         */
        private void resize(MouseEvent event) {
            ZoomType mode = type;
            int shift;
            switch (resizeDirection) {
                case TOP_DIRECTION:
                    if (mode.top()) {
                        // Example: y 20, height 40, pointer at 50 gives shift 30 and height 10 >
                        // 5, so the new rectangle is y 50 with height 10; a pointer at 56 would
                        // leave 4 and is rejected.
                        shift = event.getY() - getSelectionRectangle().y;
                        if (getSelectionRectangle().height - shift > MINIMUM_RECT_SIZE
                            && event.getY() >= options.getVerticalPixels().getMin()) {
                            setSelection(new Rectangle(getSelectionRectangle().x, event.getY(),
                                    getSelectionRectangle().width, getSelectionRectangle().height - shift));
                        }
                    }
                    break;
                case LEFT_DIRECTION:
                    if (mode.left() && event.getX() >= options.getHorizontalPixels().getMin()) {
                        shift = event.getX() - getSelectionRectangle().x;
                        if (getSelectionRectangle().width - shift > MINIMUM_RECT_SIZE) {
                            setSelection(new Rectangle(event.getX(), getSelectionRectangle().y,
                                    getSelectionRectangle().width - shift, getSelectionRectangle().height));
                        }
                    }
                    break;
                case BOTTOM_DIRECTION:
                    if (mode.bottom()) {
                        shift = event.getY() - getSelectionRectangle().y;
                        // The shift is measured from the top edge, so it is the new height itself,
                        // and top plus height must not pass the plot's bottom pixel.
                        if (shift > MINIMUM_RECT_SIZE
                            && getSelectionRectangle().y + shift <= options.getVerticalPixels().getMax()) {
                            setSelection(new Rectangle(getSelectionRectangle().x, getSelectionRectangle().y,
                                    getSelectionRectangle().width, shift));
                        }
                    }
                    break;
                case RIGHT_DIRECTION:
                    if (mode.right()) {
                        // As for the bottom edge, the shift from the left edge is the new width.
                        shift = event.getX() - getSelectionRectangle().x;
                        if (shift > MINIMUM_RECT_SIZE
                            && shift + getSelectionRectangle().x <= options.getHorizontalPixels().getMax()) {
                            setSelection(new Rectangle(getSelectionRectangle().x, getSelectionRectangle().y,
                                    shift, getSelectionRectangle().height));
                        }
                    }
                    break;
            }
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            if (getOptions() != null && !getOptions().isValid()) {
                return;
            }
            // Only idle or hovering states track the pointer, so an ongoing move or selection is
            // not interrupted.
            switch (getState()) {
                case RESIZING:
                case DISPLAYING:
                    // With no selection yet there are no edges to measure.
                    resizeDirection = getSelectionRectangle() == null ? NO_DIRECTION : resizeDirection(event.getPoint());
                    if (NO_DIRECTION < resizeDirection) {
                        setState(State.RESIZING);
                        revalidate();
                        repaint();
                    } else {
                        setState(State.DISPLAYING);
                        revalidate();
                        repaint();
                    }
                    break;
            }
        }
    }

    /**
     * Sets the type of the zooming. The dimension that is not zoomed is reset to the chart's full interval.
     *
     * @param type the type to be set
     */
    public void setType(ZoomType type) {
        // VERTICAL resets the domain to the chart's full domain and keeps the range; HORIZONTAL
        // does the reverse; ALL keeps both. This is skipped while the options are invalid, but the
        // type is stored either way. The comparison is by value, so new ZoomType(3) counts as
        // VERTICAL.
        if (options.isValid()) {
            if (type.equals(ZoomType.VERTICAL)) {
                setArea(getChart().getDomain(), getRange());
            }
            if (type.equals(ZoomType.HORIZONTAL)) {
                setArea(getDomain(), getChart().getRange());
            }
        }
        this.type = type;
        ((PreviewChartPainter) getPainter()).setType(type);
    }

    /**
     * Sets the zoom type used while dragging with the first mouse button and the given modifiers.
     *
     * @param eventMask modifier mask
     */
    public void setSelectionMode(int eventMask, ZoomType type) {
        // BUTTON1_MASK is added so that the key matches the modifiers of a first-button drag.
        selectionModes.put(InputEvent.BUTTON1_MASK | eventMask, type);
    }

    /**
     * Removes the zoom type set for the given modifiers.
     *
     * @param eventMask modifier mask
     */
    public void resetSelectionMode(int eventMask) {
        selectionModes.remove(InputEvent.BUTTON1_MASK | eventMask);
    }

    public ZoomType getType() {
        return type;
    }

    /**
     * Zooming limit level for range.
     *
     * @return the minimumRange
     */
    public double getMinimumRange() {
        return minimumRange;
    }

    /**
     * Zooming limit level for range.
     *
     * @param minimumRange the minimumRange to set
     */
    public void setMinimumRange(double minimumRange) {
        this.minimumRange = minimumRange;
    }

    /**
     * Zooming limit level for domain.
     *
     * @return the minimumDomain
     */
    public double getMinimumDomain() {
        return minimumDomain;
    }

    /**
     * Zooming limit level for domain.
     *
     * @param minimumDomain the minimumDomain to set
     */
    public void setMinimumDomain(double minimumDomain) {
        this.minimumDomain = minimumDomain;
    }

    /**
     * Rectangle is created from two opposite corners which must be specified. Direction is ignored.
     */
    private Rectangle createRectangleForPoints(ZoomType type, Point start, Point end) {
        // Each edge the type does not allow is pinned to the plot bounds. The y value is pinned
        // before the height is derived from it. Example: with VERTICAL, a plot from x 10 to 210
        // and corners (30,20) and (80,60), the result is (10,20,200,40).
        Rectangle result = new Rectangle(Math.abs(start.x - end.x), Math.abs(start.y - end.y));
        result.setLocation(Math.min(start.x, end.x), Math.min(start.y, end.y));
        if (!type.top()) {
            result.y = options.getVerticalPixels().getMin();
        }
        if (!type.bottom()) {
            result.height = options.getVerticalPixels().getMax() - result.y;
        }
        if (!type.left()) {
            result.x = options.getHorizontalPixels().getMin();
        }
        if (!type.right()) {
            result.width = options.getHorizontalPixels().getMax() - result.x;
        }
        // The rectangle is clipped to the component's own bounds starting at (0,0).
        result = result.intersection(new Rectangle(getSize()));
        return result;
    }

    private Rectangle createRectangleForSelection() {
        return createRectangleForSelection(false);
    }

    /**
     * Returns null when the options are missing or invalid. min and abs make the result
     * independent of which pixel the interval ends map to.
     */
    private Rectangle createRectangleForSelection(boolean keepSizeRestriction) {
        Rectangle result = null;
        if (options != null && options.isValid()) {
            int x1 = transformer.getHorizontalPixel(getDomain().getMin());
            int x2 = transformer.getHorizontalPixel(getDomain().getMax());
            int y1 = transformer.getVerticalPixel(getRange().getMin());
            int y2 = transformer.getVerticalPixel(getRange().getMax());
            if (keepSizeRestriction) {
                // A span under 5 px is widened by 2 px on each side. Example: x1 100 and x2 102
                // become 98 and 104, giving a width of 6.
                if (Math.abs(x1 - x2) < MINIMUM_RECT_SIZE) {
                    if (x1 > x2) {
                        x1 += 2;
                        x2 -= 2;
                    } else {
                        x1 -= 2;
                        x2 += 2;
                    }
                }
                if (Math.abs(y1 - y2) < MINIMUM_RECT_SIZE) {
                    if (y1 > y2) {
                        y1 += 2;
                        y2 -= 2;
                    } else {
                        y1 -= 2;
                        y2 += 2;
                    }
                }
            }
            result = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math.abs(y1 - y2));
        }
        return result;
    }
    /**
     * Edge codes; NO_DIRECTION is negative so that a "greater than" test detects any edge.
     */
    private static final int NO_DIRECTION = -1;
    private static final int TOP_DIRECTION = 1;
    private static final int LEFT_DIRECTION = 2;
    private static final int BOTTOM_DIRECTION = 3;
    private static final int RIGHT_DIRECTION = 4;

    /**
     * Returns the edge within 4 px of the point that is nearest. Edges are checked left, right,
     * top, bottom, and `<=` lets a later edge win a tie, so a point on the top-left corner gives
     * TOP. A selection must exist before this is called.
     */
    public int resizeDirection(Point point) {
        int result = NO_DIRECTION;
        double minDistance = SELECTION_BOUNDING;
        if (left().ptSegDist(point.x, point.y) <= minDistance) {
            minDistance = left().ptSegDist(point.x, point.y);
            result = LEFT_DIRECTION;
        }
        if (right().ptSegDist(point.x, point.y) <= minDistance) {
            minDistance = right().ptSegDist(point.x, point.y);
            result = RIGHT_DIRECTION;
        }
        if (top().ptSegDist(point.x, point.y) <= minDistance) {
            minDistance = top().ptSegDist(point.x, point.y);
            result = TOP_DIRECTION;
        }
        if (bottom().ptSegDist(point.x, point.y) <= minDistance) {
            minDistance = bottom().ptSegDist(point.x, point.y);
            result = BOTTOM_DIRECTION;
        }
        return result;
    }

    /**
     * Edge segments are rebuilt from the current selection on each call, so they always follow the
     * latest rectangle.
     */
    private Line2D left() {
        return new Line2D.Double(getSelectionRectangle().getMinX(), getSelectionRectangle().getMinY(),
                getSelectionRectangle().getMinX(), getSelectionRectangle().getMaxY());
    }

    private Line2D right() {
        return new Line2D.Double(getSelectionRectangle().getMaxX(), getSelectionRectangle().getMinY(),
                getSelectionRectangle().getMaxX(), getSelectionRectangle().getMaxY());
    }

    private Line2D top() {
        return new Line2D.Double(getSelectionRectangle().getMinX(), getSelectionRectangle().getMinY(),
                getSelectionRectangle().getMaxX(), getSelectionRectangle().getMinY());
    }

    private Line2D bottom() {
        return new Line2D.Double(getSelectionRectangle().getMinX(), getSelectionRectangle().getMaxY(),
                getSelectionRectangle().getMaxX(), getSelectionRectangle().getMaxY());
    }

    /**
     * The painter is told of every state change so that it can reflect the current interaction.
     */
    private void setState(State state) {
        this.state = state;
        ((PreviewChartPainter) getPainter()).setState(state);
    }

    private State getState() {
        return state;
    }

    private Rectangle getSelectionRectangle() {
        return selection;
    }

    public void setConstantDomain(Interval<Double> constantDomain) {
        this.constantDomain = constantDomain;
    }

    public void setConstantRange(Interval<Double> constantRange) {
        this.constantRange = constantRange;
    }

    /**
     * A set of allowed edges encoded as a sum of the bit values below, decoded with arithmetic
     * instead of bit masks.
     */
    public static class ZoomType {

        public static final int TOP = 1;
        public static final int BOTTOM = 2;
        public static final int LEFT = 4;
        public static final int RIGHT = 8;
        private final int value;
        public static final ZoomType VERTICAL = new ZoomType(TOP + BOTTOM);
        public static final ZoomType HORIZONTAL = new ZoomType(LEFT + RIGHT);
        public static final ZoomType RANGE = VERTICAL;
        public static final ZoomType DOMAIN = HORIZONTAL;
        public static final ZoomType ALL = new ZoomType(TOP + BOTTOM + LEFT + RIGHT);
        public static final ZoomType BOTH = ALL;

        /**
         * @param value sum of the values of {@link #TOP}, {@link #BOTTOM}, {@link #LEFT} and {@link #RIGHT}, default is 0
         */
        public ZoomType(int value) {
            // Values outside 0..15 become 0, meaning no edge may change.
            this.value = value >= 0 && value < 16 ? value : 0;
        }

        public boolean top() {
            // TOP is the lowest bit, so an odd value includes it.
            return value % 2 == 1;
        }

        public boolean right() {
            // RIGHT is 8, the largest flag, so any value of 8 or more includes it.
            return value > 7;
        }

        public boolean left() {
            int counter = value;
            if (right()) {
                counter -= 8;
            }
            // With RIGHT removed, only LEFT (4) can make the value exceed 3.
            return counter > 3;
        }

        public boolean bottom() {
            int counter = value;
            if (right()) {
                counter -= 8;
            }
            if (left()) {
                counter -= 4;
            }
            // Example: value 6 (BOTTOM + LEFT) has right false and left true, 6 - 4 = 2 is greater
            // than 1 so bottom is true, and 6 is even so top is false.
            return counter > 1;
        }

        @Override
        public int hashCode() {
            // Equal objects share a value, which keeps hashCode consistent with equals.
            return value;
        }

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            // An exact class match is required, so a subclass instance never equals a ZoomType.
            if (other != null && other.getClass().equals(ZoomType.class)) {
                ZoomType otherType = (ZoomType) other;
                if (otherType.value == value) {
                    result = true;
                }
            }
            return result;
        }
    }
}
