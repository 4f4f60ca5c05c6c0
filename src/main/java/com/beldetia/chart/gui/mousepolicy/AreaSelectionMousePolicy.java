/*
 * Extends the control-object and panning policy with two selection gestures, chosen by the current
 * mode: a rectangle dragged from a press anchor, or a freehand lasso built from every dragged
 * point. Presses near a control object, and gestures in zooming mode, fall through to the
 * superclass chain. On release, the gesture becomes data-space areas for the data sources of the
 * highlightable chart entries, and these are handed to the component's selection. The gesture
 * state is then cleared. The two selection getters expose the gesture in screen pixels while it is
 * in progress.
 */
package com.beldetia.chart.gui.mousepolicy;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.dataset.SelectionUtility;
import com.beldetia.chart.gui.ZoomableChartComponent;
import com.beldetia.chart.model.ChartEntry;
import com.beldetia.chart.model.Transformer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class AreaSelectionMousePolicy
        extends ControllableMousePolicy {

    /**
     * ZOOMING is the default and adds no selection behaviour, so presses and drags pan the view or
     * move control objects as in the superclass.
     */
    public enum Mode {
        ZOOMING,
        RECTANGLE_SELECTING,
        LASSO_SELECTING;
    }

    private Mode mode = Mode.ZOOMING;

    /**
     * Screen-pixel anchor of a rectangle gesture; set only on a rectangle-mode press away from
     * control objects and reset on every release.
     */
    private Point lastPressed;
    /**
     * Screen rectangle between the anchor and the latest drag point; stays null after a press
     * without a drag, in which case the release falls through to the superclass.
     */
    private Rectangle selectionRectangle;

    /**
     * Screen points of the lasso in drag order; non-null only during a lasso gesture and always
     * starting with the press point, so it is never empty.
     */
    private List<Point2D> selectionPath;

    public AreaSelectionMousePolicy(ZoomableChartComponent component) {
        super(component);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // A held control object takes the gesture even in a selection mode, hence the
        // isControlling() check.
        if (e.getButton() == MouseEvent.BUTTON1 && !isControlling() && selectionRectangle != null && mode == Mode.RECTANGLE_SELECTING) {

            // The rectangle's pixel corners are mapped to domain and range values, so the
            // selection is a single data-space area.
            Area<Double> selectedArea = new Area<>(
                    new Interval(
                            component.getTransformer()
                                    .getDomainElement((int) selectionRectangle.getMinX()),
                            component.getTransformer()
                                    .getDomainElement((int) selectionRectangle.getMaxX())
                    ),
                    new Interval(
                            component.getTransformer()
                                    .getRangeElement((int) selectionRectangle.getMinY()),
                            component.getTransformer()
                                    .getRangeElement((int) selectionRectangle.getMaxY())
                    )
            );
            List<Area<Double>> selectedAreas = new ArrayList<>();
            selectedAreas.add(selectedArea);

            // Only highlightable entries take part, and all their sources share the one area.
            List<DataSource<?>> sources = new ArrayList<>();
            for (ChartEntry entry : component.getChart()) {
                if (entry.isHighlightable()) {
                    sources.add(entry.getDataSource());
                }
            }

            component.setSelection(sources, selectedAreas);

            component.revalidate();
            component.repaint();

        } else if (e.getButton() == MouseEvent.BUTTON1 && !isControlling() && selectionPath != null && mode == Mode.LASSO_SELECTING) {

            List<Area<Double>> selectedAreas = new ArrayList<>();

            List<DataSource<?>> sources = new ArrayList<>();
            for (ChartEntry entry : component.getChart()) {
                if (entry.isHighlightable()) {
                    sources.add(entry.getDataSource());

                    // Each source adds the areas built from its own entries inside the lasso, so
                    // the area list is not aligned index by index with the source list.
                    selectedAreas.addAll(
                            SelectionUtility.getSelectedAreasFor(
                                    evaluateLasso(component, selectionPath, entry.getDataSource())));
                }
            }

            component.setSelection(sources, selectedAreas);

            component.revalidate();
            component.repaint();

        } else {
            super.mouseReleased(e);
        }
        // Repaint is only scheduled, so the frame painted after the fields below are nulled no
        // longer shows the rectangle or lasso.
        component.repaint();
        selectionRectangle = null;
        selectionPath = null;
        lastPressed = null;
    }

    /**
     * Maps the lasso to data space and fetches the source's data set limited to the lasso's
     * bounding box. It then keeps the entries whose location and value fall inside the closed
     * lasso path.
     */
    private static List<DataSetEntry<?>> evaluateLasso(ZoomableChartComponent component, List<Point2D> path, DataSource<?> dataSource) {
        List<Point2D> realData = createRealData(component.getTransformer(), path);

        Area<Double> bounds = createBounds(realData);

        // The first argument is the reciprocal of the transformer's horizontal ratio.
        DataSet<?> dataSet = dataSource.getDataSet(1.0 / component.getTransformer().getHorizontalRatio(), bounds);

        List<DataSetEntry<?>> result = new ArrayList<>();

        GeneralPath currentPath = createPath(realData);

        for (DataSetEntry<?> entry : dataSet) {
            if (currentPath.contains(entry.getLocation(), entry.getValue())) {
                result.add(entry);
            }
        }

        return result;
    }

    private static Area<Double> createBounds(List<Point2D> p) {
        double minX = Double.MAX_VALUE;
        // -Double.MAX_VALUE is the most negative double; Double.MIN_VALUE is the smallest positive
        // one and would break the maximum for negative coordinates. Points (1,5), (3,2), (2,7)
        // give x 1..3 and y 2..7.
        double maxX = -Double.MAX_VALUE;

        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        for (Point2D point : p) {
            minX = Math.min(minX, point.getX());
            maxX = Math.max(maxX, point.getX());

            minY = Math.min(minY, point.getY());
            maxY = Math.max(maxY, point.getY());
        }

        return new Area<>(new Interval(minX, maxX), new Interval(minY, maxY));
    }

    private static List<Point2D> createRealData(Transformer transformer, List<Point2D> p) {
        List<Point2D> result = new ArrayList<>();

        for (Point2D point : p) {
            // Coordinates are cut to int for the transformer; mouse points are integral, so
            // nothing is lost.
            result.add(new Point2D.Double(transformer.getDomainElement((int) point.getX()), transformer.getRangeElement((int) point.getY())));
        }

        return result;
    }

    /**
     * Needs a non-empty list; null yields null, so getSelectionPath can report that no lasso is in
     * progress.
     */
    private static GeneralPath createPath(List<Point2D> p) {
        if (p == null) {
            return null;
        }
        GeneralPath path = new GeneralPath();
        // With even-odd, regions a self-crossing lasso wraps twice count as outside.
        path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        path.moveTo(p.get(0).getX(), p.get(0).getY());
        for (int i = 1; i < p.size(); i++) {
            final Point2D point = p.get(i);
            path.lineTo(point.getX(), point.getY());
        }
        // Closing joins the last point back to the press point, so the lasso need not end where it
        // began.
        path.closePath();
        return path;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // A press near a control object goes to the superclass, which grabs the object; elsewhere
        // rectangle mode only records the anchor; the rectangle itself is built on drag.
        if (e.getButton() == MouseEvent.BUTTON1 && getClosest(e.getPoint(), 10) == null && mode == Mode.RECTANGLE_SELECTING) {
            // Without a superclass call the zoom policy records no pan start, so the following
            // drag does not move the view.
            lastPressed = e.getPoint();
        } else if (e.getButton() == MouseEvent.BUTTON1 && getClosest(e.getPoint(), 10) == null && mode == Mode.LASSO_SELECTING) {
            selectionPath = new ArrayList<>();
            selectionPath.add(e.getPoint());
        } else {
            super.mousePressed(e);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!isControlling() && mode == Mode.RECTANGLE_SELECTING && lastPressed != null) {
            selectionRectangle = createRectangleForPoints(e.getPoint(), lastPressed);
            component.repaint();
        } else if (!isControlling() && mode == Mode.LASSO_SELECTING && selectionPath != null) {
            selectionPath.add(e.getPoint());
            component.repaint();
        } else {
            super.mouseDragged(e);
        }
    }

    /**
     * Gives a non-negative size whatever the drag direction: (20,100) and anchor (50,80) give x
     * 20, y 80, width 30, height 20.
     */
    private Rectangle createRectangleForPoints(Point point1, Point point2) {
        Rectangle result = new Rectangle(Math.abs(point1.x - point2.x), Math.abs(point1.y - point2.y));
        result.setLocation(Math.min(point1.x, point2.x), Math.min(point1.y, point2.y));
        return result;
    }

    public Rectangle getSelectionRectangle() {
        return selectionRectangle;
    }

    /**
     * Builds a new screen-pixel path on each call.
     */
    public GeneralPath getSelectionPath() {
        return createPath(selectionPath);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
