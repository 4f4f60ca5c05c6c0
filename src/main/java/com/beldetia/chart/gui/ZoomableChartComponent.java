package com.beldetia.chart.gui;

import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.gui.mousepolicy.ZoomMousePolicy;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Chart visualization entity that is able to zoom to a given area of the Chart. With the default zoom policy the
 * mouse events are handled by the ZoomMousePolicy.
 * <p/>
 * Zooming can be restricted by a given type parameter: <ul> <li><font color=blue> ZoomType.ALL </font>
 * Zooms/translates both axis. Default option. <li><font color=blue> ZoomType.VERTICAL/HORIZONTAL </font>
 * Zooms/translates horizontal or vertical direction. </ul> <p/> Zooming is done by the "setVisibleArea" method: the x
 * and y axis will be rescaled to the given intervals, and the contents of the Chart will be shown in this area.
 */
public class ZoomableChartComponent extends DefaultChartComponent
{
    /**
     * Property names fired on every accepted setVisibleArea, with the old and new intervals.
     */
    public static final String DOMAIN = "domain";
    public static final String RANGE = "range";

    private GuidelineChartComponent.ZoomType type = GuidelineChartComponent.ZoomType.ALL;
    private double minimumRange = 0.0;
    private double minimumDomain = 0.0;

    /**
     * Event policy for this component.<br>
     * <ul>
     * <li>DEFAULT - let the class set the policy.
     * <li>NONE - manual event policy.
     * </ul>
     */
    public enum ZoomPolicyType
    {
        DEFAULT, NONE
    }

    private ZoomPolicyType zoomPolicyType;

    private Interval<Double> constantDomain, constantRange;
    private boolean infiniteArea = false;

    /**
     * Creates an empty ChartComponent. It also sets a ZoomMousePolicy as the mousePolicy.
     */

    public ZoomableChartComponent()
    {
        setZoomPolicyType(ZoomPolicyType.DEFAULT);
    }

    /**
     * returns, how the event based actions work, such as moving and zooming the chart.
     *
     * @return The event policy.
     * @see ZoomPolicyType
     */

    public ZoomPolicyType getZoomPolicyType()
    {
        return zoomPolicyType;
    }

    /**
     * Sets the event policy for this component. This method also sets the corresponding MousePolicy to specified
     * policyType.
     *
     * @see ZoomPolicyType
     */

    public void setZoomPolicyType(ZoomPolicyType eventPolicy)
    {
        this.zoomPolicyType = eventPolicy;
        // DEFAULT installs a fresh ZoomMousePolicy; NONE removes the mouse policy so a subclass
        // can set its own.
        switch (eventPolicy)
        {
            case DEFAULT:
                this.setMousePolicy(new ZoomMousePolicy(this));
                break;
            case NONE:
                this.setMousePolicy(null);
                break;
        }
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        g.setColor(java.awt.Color.black);
    }

    /**
     * Sets the visible area of th Chart.
     *
     * @param x interval of the x axis.
     * @param y interval of the y axis.
     */

    public void setVisibleArea(Interval<Double> x, Interval<Double> y)
    {
        if (x == null || y == null)
        {
            return;
        }

        // A proposed area must fully contain the constant intervals, if any are set; otherwise the
        // whole change is dropped without notice.
        if (constantDomain != null && !x.contains(constantDomain))
        {
            return;
        }

        if (constantRange != null && !y.contains(constantRange))
        {
            return;
        }

        // Areas narrower than the minimum domain or range are rejected, which caps how far zooming
        // in can go.
        if (x.getMax() - x.getMin() >= this.getMinimumDomain() && y.getMax() - y.getMin() >= this.getMinimumRange())
        {
            Interval<Double> oldX = this.getVisibleDomain();
            Interval<Double> oldY = this.getVisibleRange();
            // In VERTICAL mode the domain is left unchanged, and in HORIZONTAL mode the range is
            // left unchanged, yet both events still carry the proposed intervals.
            if (!type.equals(GuidelineChartComponent.ZoomType.VERTICAL))
            {
                options.setDomain(x);
            }
            if (!type.equals(GuidelineChartComponent.ZoomType.HORIZONTAL))
            {
                options.setRange(y);
            }

            propertyChange.firePropertyChange(DOMAIN, oldX, x);
            propertyChange.firePropertyChange(RANGE, oldY, y);

            this.revalidate();
            this.repaint();
        }
    }

    /**
     * translates the visible area: the transformer will transform from the new shift to the visible axis instead of the
     * original shift
     */
    public void translateVisibleArea(int translationX, int translationY)
    {
        Interval<Double> domain = options.getDomain();
        Interval<Double> range = options.getRange();

        if (!type.equals(GuidelineChartComponent.ZoomType.VERTICAL))
        {
            /* calculate the translation for the new definitional area for the horizontal axis */
            double translationHorizontal = translationX / transformer.getHorizontalRatio();
            /* translates the definitional area (on x axis) with the translationHorizontal */
            domain = new Interval<Double>(options.getDomain().getMin() + translationHorizontal,
                    options.getDomain().getMax() + translationHorizontal);
            /* the new translated definitional area is on infinite? */
            if (!this.getChart().getDomain().contains(domain) && !infiniteArea)
            {
                /* the horizontal axis won't be recalculated */
                domain = options.getDomain();
            }
        }

        if (!type.equals(GuidelineChartComponent.ZoomType.HORIZONTAL))
        {
            /* calculate the translation for the new definitional area for the vertical axis */
            double translationVertical = translationY / transformer.getVerticalRatio();
            /* translates the definitional area (on y axis) with the translationVertical */
            range = new Interval<Double>(options.getRange().getMin() + translationVertical,
                    options.getRange().getMax() + translationVertical);
            /* the new translated definitional area is on infinite? */
            if (!this.getChart().getRange().contains(range) && !infiniteArea)
            {
                range = options.getRange();
            }
        }
        // The result still goes through setVisibleArea, so the constant and minimum size rules
        // apply to panning as well.
        this.setVisibleArea(domain, range);

        this.revalidate();
        this.repaint();
    }

    /**
     * zooms in to the Chart. The area of the view will be decreased.
     *
     * @param x horizontal coordinate at which a vertical guideline is shown.
     * @param y vertical coordinate at which a horizontal guideline is shown.
     */

    public void zoomIn(int x, int y)
    {
        // Uses this component's own type as the direction mask.
        this.zoomIn(type, x, y);
    }

    /**
     * zooms in to the Chart. The area of the view will be decreased. The guideLines will meet at the middle of the
     * Chart.
     */

    public void zoomIn()
    {
        // -1 falls below the pixel minimum in the usual case, so the zoom is split evenly around
        // the centre.
        this.zoomIn(type, -1, -1);
    }

    /**
     * zooms in to the Chart. The area of the view will be decreased. The guideLines will meet at the middle of the
     * Chart. If the type parameter is different from the types (true/false) of this ZoomType that parameter will be
     * ignored in this part: that is, it's zooming the view in a given type direction.
     *
     * @param type Type of zooming : from left/right/up/down/full direction.
     */

    public void zoomIn(GuidelineChartComponent.ZoomType type)
    {
        this.zoomIn(type, -1, -1);
    }

    /**
     * zooms in to the Chart. The area of the view will be decreased. If the type parameter is different from the types
     * (true/false) of this ZoomType that parameter will be ignored in this part: that is, it's zooming the view in a
     * given type direction.
     *
     * @param type Type of zooming : from left/right/up/down/full direction.
     * @param x    horizontal coordinate at which a vertical guideline is shown.
     * @param y    vertical coordinate at which a horizontal guideline is shown.
     */

    public void zoomIn(GuidelineChartComponent.ZoomType type, int x, int y)
    {
        Interval<Double> newX = this.getVisibleDomain();
        Interval<Double> newY = this.getVisibleRange();

        // Each step changes the visible width and height by 10%. Example: domain 0..100 gives
        // xTrans 10, or 5 off each side when centred.
        double xTrans = (newX.getMax() - newX.getMin()) / 10;
        double yTrans = (newY.getMax() - newY.getMin()) / 10;

        double lowRate, highRate, upRate, downRate;
        lowRate = highRate = xTrans / 2;
        upRate = downRate = yTrans / 2;

        /* if X value is out of chart.x bounds than should be set the middle part */
        if (x >= this.getOptions().getHorizontalPixels().getMin())
        {
            lowRate = xTrans * (x - this.getOptions().getHorizontalShift()) / (this.getOptions()
                    .getHorizontalPixels().getMax() - this.getOptions().getHorizontalPixels().getMin());

            highRate = xTrans - lowRate;
        }

        /* if Y value is out of chart.y bounds than should be set the middle part */
        if (y >= this.getOptions().getVerticalPixels().getMin())
        {
            upRate = yTrans * (y - this.getOptions().getVerticalShift()) / (this.getOptions()
                    .getVerticalPixels().getMax() - this.getOptions().getVerticalPixels().getMin());

            downRate = yTrans - upRate;
        }

        // A side moves only if both this component's type and the requested type allow it.
        if (this.type.left() && type.left())
        {
            double xMin = newX.getMin() + lowRate;

            if (!infiniteArea)
            {
                // Unless infiniteArea is set, the edge is clamped to the chart's full domain or
                // range.
                xMin = Math.max(this.getChart().getDomain().getMin(), xMin);
            }

            newX = new Interval<Double>(xMin, newX.getMax());
        }

        if (this.type.right() && type.right())
        {
            double xMax = newX.getMax() - highRate;

            if (!infiniteArea)
            {
                xMax = Math.min(this.getChart().getDomain().getMax(), xMax);
            }

            newX = new Interval<Double>(newX.getMin(), xMax);
        }

        if (this.type.bottom() && type.bottom())
        {
            double yMin = newY.getMin() + downRate;

            if (!infiniteArea)
            {
                yMin = Math.max(this.getChart().getRange().getMin(), yMin);
            }

            newY = new Interval<Double>(yMin, newY.getMax());
        }

        if (this.type.top() && type.top())
        {
            double yMax = newY.getMax() - upRate;

            if (!infiniteArea)
            {
                yMax = Math.min(this.getChart().getRange().getMax(), yMax);
            }

            newY = new Interval<Double>(newY.getMin(), yMax);
        }

        // setVisibleArea may still reject the result, for example when it falls below the minimum
        // size.
        this.setVisibleArea(newX, newY);
    }

    /**
     * zooms out from the Chart. The area of the view will be increased.
     *
     * @param x horizontal coordinate at which a vertical guideline is shown.
     * @param y vertical coordinate at which a horizontal guideline is shown.
     */

    public void zoomOut(int x, int y)
    {
        this.zoomOut(type, x, y);
    }


    /**
     * zooms out to the Chart. The area of the view will be increased. The guideLines will meet at the middle of the
     * Chart.
     */

    public void zoomOut()
    {
        this.zoomOut(type, -1, -1);
    }

    /**
     * zooms out to the Chart. The area of the view will be increased. If the type parameter is different from the types
     * (true/false) of this ZoomType that parameter will be ignored in this part: that is, it's zooming the view in a
     * given type direction.
     *
     * @param type Type of zooming : from left/right/up/down/full direction.
     */

    public void zoomOut(GuidelineChartComponent.ZoomType type)
    {
        this.zoomOut(type, -1, -1);
    }

    /**
     * zooms out to the Chart. The area of the view will be increased. If the type parameter is different from the types
     * (true/false) of this ZoomType that parameter will be ignored in this part: that is, it's zooming the view in a
     * given type direction.
     *
     * @param type Type of zooming : from left/right/up/down/full direction.
     * @param x    horizontal coordinate at which a vertical guideline is shown.
     * @param y    vertical coordinate at which a horizontal guideline is shown.
     */

    public void zoomOut(GuidelineChartComponent.ZoomType type, int x, int y)
    {
        Interval<Double> newX = this.getVisibleDomain();
        Interval<Double> newY = this.getVisibleRange();

        double xTrans = (newX.getMax() - newX.getMin()) / 10;
        double yTrans = (newY.getMax() - newY.getMin()) / 10;

        double lowRate, highRate, upRate, downRate;
        lowRate = highRate = xTrans / 2;
        upRate = downRate = yTrans / 2;

        /* if X value is out of chart.x bounds than should be set the middle part */
        if (x >= this.getOptions().getHorizontalPixels().getMin())
        {
            // Same proportional split as zoomIn, but the edges move outwards.
            lowRate = xTrans * (x - this.getOptions().getHorizontalShift()) / (this.getOptions()
                    .getHorizontalPixels().getMax() - this.getOptions().getHorizontalPixels().getMin());

            highRate = xTrans - lowRate;
        }

        /* if Y value is out of chart.y bounds than should be set the middle part */
        if (y >= this.getOptions().getVerticalPixels().getMin())
        {
            upRate = yTrans * (y - this.getOptions().getVerticalShift()) / (this.getOptions()
                    .getVerticalPixels().getMax() - this.getOptions().getVerticalPixels().getMin());

            downRate = yTrans - upRate;
        }

        if (this.type.left() && type.left())
        {
            double xMin = newX.getMin() - lowRate;

            if (!infiniteArea)
            {
                xMin = Math.max(this.getChart().getDomain().getMin(), xMin);
            }

            newX = new Interval<Double>(xMin, newX.getMax());
        }

        if (this.type.right() && type.right())
        {
            double xMax = newX.getMax() + highRate;

            if (!infiniteArea)
            {
                xMax = Math.min(this.getChart().getDomain().getMax(), xMax);
            }

            newX = new Interval<Double>(newX.getMin(), xMax);
        }

        if (this.type.bottom() && type.bottom())
        {
            double yMin = newY.getMin() - downRate;

            if (!infiniteArea)
            {
                yMin = Math.max(this.getChart().getRange().getMin(), yMin);
            }

            newY = new Interval<Double>(yMin, newY.getMax());
        }

        if (this.type.top() && type.top())
        {
            double yMax = newY.getMax() + upRate;

            if (!infiniteArea)
            {
                yMax = Math.min(this.getChart().getRange().getMax(), yMax);
            }

            newY = new Interval<Double>(newY.getMin(), yMax);
        }

        this.setVisibleArea(newX, newY);
    }

    /**
     * Returns the area on which the chart is shown. To clone it is worth, because this is the real Interval object
     * attribute.
     *
     * @return the Interval of the y axis.
     */

    public Interval<Double> getVisibleRange()
    {
        return options.getRange();
    }

    /**
     * Gets the Interval Rectangle on the visual area on which the chart is shown. To clone it is worth, because this is
     * the real Interval object attribute.
     *
     * @return the Interval of the x axis.
     */

    public Interval<Double> getVisibleDomain()
    {
        return options.getDomain();
    }

    /**
     * Returns the type of zooming/translating in this class:<br> all/horizontal/vertical
     *
     * @return external enumeration stored field.
     * @see GuidelineChartComponent.ZoomType
     */

    public GuidelineChartComponent.ZoomType getType()
    {
        return type;
    }

    /**
     * Sets the type of zooming/translating in this class:<br> all/horizontal/vertical
     *
     * @param type external enumeration's field.
     * @see GuidelineChartComponent.ZoomType
     */

    public void setType(GuidelineChartComponent.ZoomType type)
    {
        // Switching to a one-axis mode first resets the locked axis to the chart's full extent;
        // this happens before the type changes, while both axes can still be updated.
        if (options.isValid())
        {
            if (type.equals(GuidelineChartComponent.ZoomType.VERTICAL))
            {
                this.setVisibleArea(this.getChart().getDomain(), this.getVisibleRange());
            }

            if (type.equals(GuidelineChartComponent.ZoomType.HORIZONTAL))
            {
                this.setVisibleArea(this.getVisibleDomain(), this.getChart().getRange());
            }
        }

        // Stored last, so the reset above is not blocked by the new mode's axis lock.
        this.type = type;
    }

    /**
     * gets the minimumRange value property.
     *
     * @return minimumRange
     */

    public double getMinimumRange()
    {
        return minimumRange;
    }

    /**
     * sets the minimumRange property.
     *
     * @param minimumRange double value
     */

    public void setMinimumRange(double minimumRange)
    {
        // Used by setVisibleArea as the smallest accepted visible range; 0 puts no limit on
        // zooming in.
        this.minimumRange = minimumRange;
    }

    /**
     * gets the minimumDomain value property.
     *
     * @return minimumDomain
     */

    public double getMinimumDomain()
    {
        return minimumDomain;
    }

    /**
     * sets the minimumDomain property.
     *
     * @param minimumDomain double value
     */

    public void setMinimumDomain(double minimumDomain)
    {
        this.minimumDomain = minimumDomain;
    }

    public void setConstantDomain(Interval<Double> constantDomain)
    {
        // If not null, every visible domain must contain this interval; null removes the
        // constraint.
        this.constantDomain = constantDomain;
    }

    public void setConstantRange(Interval<Double> constantRange)
    {
        this.constantRange = constantRange;
    }

    public boolean isInfiniteArea()
    {
        return infiniteArea;
    }

    /**
     * Sets whether the chart area can go beyond the definitional area or not.
     *
     * @param enable if it's true, the translation and zooming functions may move the visible area beyond the domain
     *               and range of the chart.
     */
    public void setInfiniteArea(boolean enable)
    {
        this.infiniteArea = enable;
    }
}
