package com.beldetia.chart.objects;

import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Line2D;
import java.util.List;

/**
 * A note on a chart: a framed text linked by a line to a point of the chart. The text is placed
 * in pixels (where it was written) and can be dragged; the point is in chart coordinates, so it
 * follows the data when the view is zoomed or moved. Double clicking the note removes it.
 */
public class LinkedText extends ControlObject {

    private static final int PADDING = 3;

    private final Chart chart;
    private final String text;
    private final Point location;
    private final Point2D.Double target;
    /**
     * Recomputed from the font metrics on every paint. Until the first paint it is an empty
     * rectangle at (0, 0), so distance() measures from there.
     */
    private Rectangle bounds = new Rectangle();
    /**
     * Null when no drag is under way. A drag moves the note only after a press on this object.
     */
    private Point dragStart;
    private boolean hover;

    /**
     * @param chart    the chart the note is on
     * @param text     the text
     * @param location the upper left corner of the text, in pixels
     * @param target   the point of the chart the note refers to, in chart coordinates
     */
    public LinkedText(Chart chart, String text, Point location, Point2D.Double target) {
        this.chart = chart;
        this.text = text;
        // Copied so that dragging the note never moves the caller's Point.
        this.location = new Point(location);
        this.target = target;
    }

    @Override
    public void paint(Graphics2D g, RenderOptions options, Transformer transformer) {
        // Works on a copy so that the stroke and colour set here don't reach the caller's
        // Graphics. The copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        FontMetrics fm = g2.getFontMetrics();
        bounds = new Rectangle(location.x, location.y, fm.stringWidth(text) + 2 * PADDING, fm.getHeight() + 2 * PADDING);
        int tx = transformer.getHorizontalPixel(target.x);
        int ty = transformer.getVerticalPixel(target.y);
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(Color.gray);
        // The line is drawn before the box. The white fill then hides the part inside the box, so
        // the line seems to start at its edge.
        g2.drawLine((int) bounds.getCenterX(), (int) bounds.getCenterY(), tx, ty);
        g2.setColor(Color.white);
        g2.fill(bounds);
        g2.setColor(hover ? Color.blue : Color.black);
        g2.draw(bounds);
        // drawString takes the baseline. With padding 3 and ascent 12, the baseline is 15 pixels
        // below location.y.
        g2.drawString(text, location.x + PADDING, location.y + PADDING + fm.getAscent());
        g2.dispose();
    }

    /** The distance from the text box (0 inside) or from the linking line, the smaller. */
    @Override
    public double distance(Point point, RenderOptions options, Transformer transformer) {
        // 0 while the point is between the left and right edges, else the gap to the nearer edge.
        // With x 10, width 20 and point x 35, dx is 5.
        double dx = Math.max(0, Math.max(bounds.x - point.x, point.x - bounds.x - bounds.width));
        double dy = Math.max(0, Math.max(bounds.y - point.y, point.y - bounds.y - bounds.height));
        double box = Math.hypot(dx, dy);
        double line = Line2D.ptSegDist(bounds.getCenterX(), bounds.getCenterY(),
                transformer.getHorizontalPixel(target.x), transformer.getVerticalPixel(target.y), point.x, point.y);
        return Math.min(box, line);
    }

    @Override
    public List<ChartObject> getObjects() {
        return null;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            // Removing the note from the chart's objects takes it off the chart; the repaint shows
            // it gone.
            chart.getObjects().remove(this);
            e.getComponent().repaint();
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        dragStart = e.getPoint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        dragStart = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (dragStart != null) {
            // Moves by the step since the last event, then takes this event as the new start, so
            // the steps add up to the whole drag.
            location.translate(e.getX() - dragStart.x, e.getY() - dragStart.y);
            dragStart = e.getPoint();
            e.getComponent().repaint();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // the note stays as it is while the pointer moves over it
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        hover = true;
        e.getComponent().repaint();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        hover = false;
        e.getComponent().repaint();
    }
}
