/*
 * Draws a selection overlay on top of the zoomable chart whenever the mouse policy is an
 * AreaSelectionMousePolicy: the policy's selection rectangle and selection path are each filled in
 * translucent cyan and outlined in opaque cyan. The constructor swaps the default zoom policy for
 * that selection policy, and the mode getter and setter pass through to it.
 */
package com.beldetia.chart.gui;

import com.beldetia.chart.gui.mousepolicy.AreaSelectionMousePolicy;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

public class SelectableChartComponent extends ZoomableChartComponent
{
    private final Color selectionColor = java.awt.Color.cyan;
    private final static int ALPHA = 64;


    /**
     * Creates an empty ChartComponent. It also sets the AreaSelectionMousePolicy as the mousePolicy.
     */
    public SelectableChartComponent()
    {
        AreaSelectionMousePolicy handler = new AreaSelectionMousePolicy(this);

        // NONE clears the ZoomMousePolicy that the superclass constructor installed, so it must
        // run before the selection policy is set, or it would reset the policy to null.
        super.setZoomPolicyType(ZoomPolicyType.NONE);
        super.setMousePolicy(handler);

    }

    @Override
    public void paintComponent(Graphics g)
    {
        // The chart is painted first so the selection lands on top of it.
        super.paintComponent(g);
        Graphics2D g2d;
        if (getMousePolicy() instanceof AreaSelectionMousePolicy)
        {
            Rectangle rect = ((AreaSelectionMousePolicy) getMousePolicy()).getSelectionRectangle();
            if (rect != null)
            {
                // A separate graphics copy, disposed afterwards, keeps these colour changes off g.
                g2d = (Graphics2D) g.create();
                g2d.setColor(selectionColor);
                // Same RGB as selectionColor with alpha 64 of 255, so the chart shows through the
                // fill while the outline drawn next stays opaque.
                g2d.setColor(new Color(g2d.getColor().getRed(), g2d.getColor().getGreen(), g2d.getColor().getBlue(),
                        ALPHA));
                g2d.fillRect(rect.x, rect.y, rect.width, rect.height);
                g2d.setColor(selectionColor);
                g2d.drawRect(rect.x, rect.y, rect.width, rect.height);
                g2d.dispose();
            }
            GeneralPath pi = ((AreaSelectionMousePolicy) getMousePolicy()).getSelectionPath();
            if (pi != null)
            {
                g2d = (Graphics2D) g.create();
                g2d.setColor(selectionColor);
                g2d.setColor(new Color(g2d.getColor().getRed(), g2d.getColor().getGreen(), g2d.getColor().getBlue(),
                        ALPHA));
                g2d.fill(pi);
                g2d.setColor(selectionColor);
                g2d.draw(pi);
                g2d.dispose();
            }
        }
    }

    public AreaSelectionMousePolicy.Mode getMode()
    {
        if (getMousePolicy() instanceof AreaSelectionMousePolicy)
        {
            return ((AreaSelectionMousePolicy) getMousePolicy()).getMode();
        }
        // With any other policy, ZOOMING is reported, and setMode does nothing.
        return AreaSelectionMousePolicy.Mode.ZOOMING;
    }

    public void setMode(AreaSelectionMousePolicy.Mode mode)
    {
        if (getMousePolicy() instanceof AreaSelectionMousePolicy)
        {
            ((AreaSelectionMousePolicy) getMousePolicy()).setMode(mode);
        }
    }

}
