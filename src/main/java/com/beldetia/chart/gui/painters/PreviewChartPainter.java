package com.beldetia.chart.gui.painters;

import com.beldetia.chart.gui.GuidelineChartComponent;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;

/**
 * Paints the overview of a chart with the part shown in the zoomed view marked: the rest is
 * shaded, and the edges of the selection the zoom type can move are drawn (the left and right
 * ones for a horizontal zoom, the top and bottom ones for a vertical zoom, all for both), dashed
 * while the selection is being changed.
 */
public class PreviewChartPainter extends DefaultChartPainter {

    private Rectangle selection;
    private GuidelineChartComponent.State state = GuidelineChartComponent.State.DISPLAYING;
    private GuidelineChartComponent.ZoomType type = GuidelineChartComponent.ZoomType.ALL;

    /** Sets the marked part in pixels; null for none. */
    public void setSelection(Rectangle selection) {
        this.selection = selection;
    }

    public void setState(GuidelineChartComponent.State state) {
        this.state = state;
    }

    public void setType(GuidelineChartComponent.ZoomType type) {
        this.type = type;
    }

    @Override
    protected void paintOver(Graphics2D g, RenderOptions options, Transformer transformer, Rectangle plot) {
        // Without a selection the overview is left unshaded and without edges.
        if (selection == null) {
            return;
        }
        // A copy, so the composite and stroke changes stay off the graphics the caller keeps
        // painting on.
        Graphics2D g2 = (Graphics2D) g.create();
        Area shade = new Area(plot);
        // Only the plot outside the selection is shaded. A part of the selection outside the plot
        // changes nothing.
        shade.subtract(new Area(selection));
        // A 25% gray wash dims the unselected part and keeps it readable.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
        g2.setColor(Color.gray);
        g2.fill(shade);
        // Back to opaque, so the edges are drawn at full strength.
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setColor(options.getSelectionColor());
        // Solid while displaying; dashed 4 on, 4 off in every other state.
        g2.setStroke(state == GuidelineChartComponent.State.DISPLAYING ? new BasicStroke(1.5f)
                : new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {4f, 4f}, 0f));
        int x1 = selection.x;
        int y1 = selection.y;
        // Right and bottom edges, x plus width and y plus height, as drawRect places them.
        int x2 = selection.x + selection.width;
        int y2 = selection.y + selection.height;
        if (type.left()) {
            g2.drawLine(x1, y1, x1, y2);
        }
        if (type.right()) {
            g2.drawLine(x2, y1, x2, y2);
        }
        if (type.top()) {
            g2.drawLine(x1, y1, x2, y1);
        }
        if (type.bottom()) {
            g2.drawLine(x1, y2, x2, y2);
        }
        g2.dispose();
    }
}
