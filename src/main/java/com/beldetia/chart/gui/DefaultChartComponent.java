package com.beldetia.chart.gui;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.gui.mousepolicy.DefaultMousePolicy;
import com.beldetia.chart.gui.mousepolicy.MousePolicy;
import com.beldetia.chart.gui.painters.ChartPainter;
import com.beldetia.chart.gui.painters.DefaultChartPainter;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.renderer.ChartRenderer;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Simpliest implemenation of the AbstractChartComponent
 */
public class DefaultChartComponent extends AbstractChartComponent {

    /** Chart displayed by the component*/
    protected Chart chart;

    /** ChartRenderer instance for rendering the chart*/
    protected ChartRenderer renderer;

    /**  RenderOptions for providing the basic graphics settings: background, border and graphics colors */
    protected RenderOptions options;

    /** Transformer for providing the
     * transfromation between window coordinates and the coordinates given in the Chart*/
    protected Transformer transformer;

    /** Registered propertyChange listeners */
    protected PropertyChangeSupport propertyChange = new SwingPropertyChangeSupport(this);

    /** Key for fired propertyChange event refering to the areas of selection objects  */
    public static final String SELECTION = "selection";

    /** Key for fired propertyChange event refering to the areas of highlight objects */
    public static final String HIGHLIGHT = "highlight";

    /** Painter for displaying the Chart and auxiliary objects (axes, highlight, selection)*/
    private ChartPainter painter;

    /** True if the component enables clients to select and create selection on chart objects */
    private boolean selectionEnabled = false;

    /** True if the component enables clients to highlight chart objects */
    private boolean highlightEnabled = false;

    /** Default search range used for finding the nearest objects on the panel */
    private static final int SELECTION_BUFFER = 100;

    /** Background image of the component */
    private BufferedImage background;

    /**  Policy to handle mouse events of the chart */
    private MousePolicy mousePolicy;

    /** Constructor for building up components*/
    public DefaultChartComponent() {
        setDoubleBuffered(true);
        painter = new DefaultChartPainter();
        options = new RenderOptions();
        addComponentListener(options);
        // Only the "valid" property of the options triggers a repaint; other option changes are
        // ignored here.
        options.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("valid")) {
                    repaint();
                }
            }
        });
        // Transformer and renderer are both built around this options instance, so replacing
        // options later would leave them out of sync.
        transformer = new Transformer(options);
        renderer = new ChartRenderer(transformer);
        setPreferredSize(new Dimension(100, 100));
        // Selection is on by default, while highlighting stays off. These flags are only stored
        // here and do not gate setSelection or setHighlight.
        setSelectionEnabled(true);
        // The policy receives this component before construction finishes, so it must not depend
        // on fields set afterwards.
        mousePolicy = new DefaultMousePolicy(this);
        addMouseListener(mousePolicy);
        addMouseMotionListener(mousePolicy);
        addMouseWheelListener(mousePolicy);
    }

    /**
     * Provides the current mouse policy for the component
     * @param policy new mouse policy. Can be null, if the component will not use mouse events at all
     */
    public void setMousePolicy(MousePolicy policy) {
        // The old policy is detached from all three listener kinds before the new one is attached,
        // so events are not delivered twice.
        if (mousePolicy != null) {
            removeMouseListener(mousePolicy);
            removeMouseMotionListener(mousePolicy);
            removeMouseWheelListener(mousePolicy);
        }
        mousePolicy = policy;
        if (mousePolicy != null) {
            addMouseListener(mousePolicy);
            addMouseMotionListener(mousePolicy);
            addMouseWheelListener(mousePolicy);
        }
    }

    /**
     * Getter for the assigned mouse policy of the component
     * @return assigned mouse policy of the component
     */
    public MousePolicy getMousePolicy() {
        return mousePolicy;
    }


    @Override
    public void setChart(Chart chart) {
        this.chart = chart;
        // The chart must not be null. Its domain and range are copied into the options once, so
        // later changes to the chart are not reflected.
        options.setDomain(chart.getDomain());
        options.setRange(chart.getRange());
    }

    @Override
    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // The graphics are copied, so the clip and rendering hint do not leak to the graphics of
        // other components. They are disposed after use.
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.setClip(0,0, getWidth(), getHeight());
        if (background != null) {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The background is stretched over the whole component, using bilinear interpolation.
            g2d.drawImage(background, 0, 0, getWidth(), getHeight(), 0 , 0, background.getWidth(), background.getHeight(), null);
        }
        getPainter().paintChart(g2d, options, chart, renderer, transformer);
        g2d.dispose();
    }

    @Override
    public void paintChart(Graphics graphics, RenderOptions options, Chart chart, ChartRenderer renderer, Transformer transformer) {
        // Painting is delegated to the painter; nothing of this component's state is used here.
        getPainter().paintChart(graphics, options, chart, renderer, transformer);
    }

    @Override
    public void setHighlight(DataSource<?> source, List<Area<Double>> highlight) {
        // Without a chart the call does nothing and fires no event.
        if (chart == null) {
            return;
        }
        List<Area<Double>> prevHighlight = chart.getHighlightedAreas();
        chart.setHighlightedSource(source);
        chart.setHighlightedAreas(highlight);
        // PropertyChangeSupport fires nothing when the old and new lists are equal and non-null.
        propertyChange.firePropertyChange(HIGHLIGHT, prevHighlight, highlight);
        repaint();
    }

    @Override
    public void setSelection(List<DataSource<?>> sources, List<Area<Double>> selection) {
        if (chart == null) {
            return;
        }
        List<Area<Double>> prevSelection = chart.getSelectedAreas();
        chart.setSelectedSources(sources);
        chart.setSelectedAreas(selection);
        propertyChange.firePropertyChange(SELECTION, prevSelection, selection);
        repaint();
    }

    @Override
    public Chart getChart() {
        return chart;
    }

    @Override
    public DataSource<?> getHighlightedSource() {
        // These getters throw a NullPointerException before a chart is set.
        return chart.getHighlightedSource();
    }

    @Override
    public List<DataSource<?>> getSelectedSources() {
        return chart.getSelectedSources();
    }

    @Override
    public List<Area<Double>> getHighlightedAreas() {
        return chart.getHighlightedAreas();
    }

    @Override
    public List<Area<Double>> getSelectedAreas() {
        return chart.getSelectedAreas();
    }

    @Override
    public List<DataSource<?>> getNearest(Point point) {
        return getNearest(point, SELECTION_BUFFER);
    }

    @Override
    public List<DataSource<?>> getNearest(Point point, int range) {
        // This uses a range of SELECTION_BUFFER pixels when called without one.
        return renderer.getNearest(chart, point, range, true);
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChange;
    }

    @Override
    public Transformer getTransformer() {
        return transformer;
    }

    @Override
    public RenderOptions getOptions() {
        return options;
    }

    /**
     *
     * @param painter panter to use for painting the chart
     */
    public void setPainter(ChartPainter painter) {
        this.painter = painter;
    }

    @Override
    public ChartPainter getPainter() {
        return painter;
    }

    @Override
    public void setDecimalCount(int horizontalDecimals, int verticalDecimals) {
        painter.setDecimalCount(horizontalDecimals, verticalDecimals);
    }

    /**
     * Enables or disables the selection
     * @param enabled whetther the selection is enabled
     */
    public final void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    /**
     * Enables or disables the highlight functionality
     * @param enabled whetther the highlightition is enabled
     */
    public final void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    @Override
    public void setSelection(DataSource<?> source, double x, double y) {
        // The source must not be null. The selection comes from the source's own model and is
        // converted through this component's transformer.
        List<Area<Double>> selection = source.getSelectionModel().getSelection(x, y,
                                                                               transformer);
        List<DataSource<?>> result = new ArrayList<DataSource<?>>();
        result.add(source);
        setSelection(result, selection);
    }

    @Override
    public void setHighlight(DataSource<?> source, double x, double y) {
        List<Area<Double>> highlight = source.getSelectionModel().getSelection(x, y,
                                                                               transformer);
        setHighlight(source, highlight);
    }

    /**
     * Sets a background image of the chart
     * @param background image to set as background
     */
    public void setBackground(BufferedImage background) {
        this.background = background;
    }

    /**
     * Provides the selection enabled status of the Chart
     * @return whether the Chart selection is enabled
     */
    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    /**
     * Provides the higlight enabled status of the Chart
     * @return whether the Chart highlight is enabled
     */
    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }
}
