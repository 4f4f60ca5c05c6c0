/*
 * Builds a two-part NMR spectrum view in a vertical split pane: a small preview chart on top and a
 * zoomable detail chart below. Both charts are filled by reload from the predicted spectrum, an
 * optional measured reference spectrum, and the label, integral and maximum overlays chosen in the
 * shared settings. Property listeners keep the charts in step: a domain or range change in the
 * detail chart moves the preview's area, and other preview events move the detail chart's visible
 * area. Selection and highlight are held as multiplets. Area events from either chart are mapped
 * back to a multiplet, and select and highlight push matching areas to both charts and fire
 * property changes.
 */
package beldetia.calculations.ui.nmr.result;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.Drawable;
import beldetia.calculations.ui.nmr.NMRPredictionSettings;
import beldetia.calculations.ui.nmr.spectrum.MultipletDataSource;
import beldetia.calculations.ui.nmr.spectrum.NMRDataSource;
import beldetia.calculations.ui.nmr.spectrum.SpectrumSelectionModel;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.DataSourceFactory;
import com.beldetia.chart.dataset.DiscreteDataSource;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.gui.GuidelineChartComponent;
import com.beldetia.chart.gui.ZoomableChartComponent;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.ChartEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/**
 * This class represents the nmr view: a preview chart used to select the
 * visible area of the spectrum and a zoomable chart displaying that area.
 */

public class NMRChartComponent extends JPanel {
    /*
    Property names
     */
    public static final String PROPERTY_KEY_MOUSE_LOCATION = "mouseLocation"; // the mouse location in chart coordinates
    /**
     * Fired by select with the previous and the new multiplet; either value may be null.
     */
    public static final String PROPERTY_KEY_SELECTION = "selection"; // the selected multiplet
    /**
     * Property name indicating the highlighted multiplet. Value type: {@link Multiplet}.
     */
    public static final String PROPERTY_KEY_HIGHLIGHT = "highlight";

    /*
    UI components
     */
    private GuidelineChartComponent chartPreview;
    private ZoomableChartComponent chartDisplay;
    private JSplitPane chartPane;
    /**
     * Used twice: as the split pane resize weight, so the preview gets a tenth of any extra
     * height, and as the fraction of the preview's full domain width below which a followed
     * selection is widened.
     */
    private static final double SELECTION_FOLLOWING_SIZE = 0.1;

    /*
    Data sources (and their renderers) for the charts
     */
    private NMRDataSource source;
    /**
     * Optional measured spectrum drawn in both charts; scaleUpReference and scaleDownReference
     * rescale its y values in place.
     */
    private MeasuredNMRSpectrum referenceSpectrum;

    /**
     * Lookup table that selectAreas and highlightAreas use to turn a chart area back into a
     * multiplet; it is replaced together with the source.
     */
    private Multiplet[] multiplets;

    /*
    Selection and user interaction handling
     */
    private Multiplet selected;

    /**
     * Like selected, this is compared by identity in select and highlight, so an equal but
     * distinct multiplet counts as a change.
     */
    private Multiplet highlighted;
    /**
     * Assigned to both charts in setZoomType and paired with the value 128 in the preview's
     * selection modes.
     */
    public static final GuidelineChartComponent.ZoomType NMR_2D = new GuidelineChartComponent.ZoomType(13);


    /**
     * Passed to the atom-index and shift label charts on each reload; setSolventNamesDisplayed
     * changes it and rebuilds the charts.
     */
    private boolean solventNamesDisplayed = true;

    /**
     * The global settings for the visual appearance of the chart
     */

    private final NMRPredictionSettings settings;

    /**
     * This enumeration contains the possible display modes for the information labels
     * of the calculated data (ATOM_NUMBER, SHIFT) and of the reference data (REFERENCE_MAXIMUMS)
     */
    public static enum InformationType {
        /**
         * In reload, ATOM_NUMBER and SHIFT are read from getInfoType and REFERENCE_MAXIMUMS from
         * getReferenceInfoType; any other value adds no labels there.
         */
        SHIFT, ATOM_NUMBER, REFERENCE_MAXIMUMS, NONE
    }

    /**
     * The charts are built before the settings listener is registered, so the listener's handlers,
     * such as setDisplayLegend, which reads chartDisplay directly, find the components already
     * created.
     */
    public NMRChartComponent(NMRPredictionSettings settings) {
        super(new BorderLayout());
        this.settings = settings;
        add(getChartPane(), BorderLayout.CENTER);

        settings.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // A null property name is treated as a change of every setting: all styles are
                // reapplied and the charts are rebuilt with zoom and selection kept.
                if (evt.getPropertyName() == null) {
                    setDisplayDifference(NMRChartComponent.this.settings.isDisplayDifference());
                    setDisplayLegend(NMRChartComponent.this.settings.isDisplayLegend());
                    setHighlightColor(NMRChartComponent.this.settings.getHighlightColor());
                    setSelectionColor(NMRChartComponent.this.settings.getSelectionColor());
                    setMultipletSelection(NMRChartComponent.this.settings.isSelectIndividualMultiplets());
                    NMRChartComponent.this.reload(true, true);
                } else if (evt.getPropertyName().equals("displayDifference")) {
                    setDisplayDifference((Boolean) evt.getNewValue());
                } else if (evt.getPropertyName().equals("legendDisplay")) {
                    setDisplayLegend((Boolean) evt.getNewValue());
                } else if (evt.getPropertyName().equals("highlightColor")) {
                    setHighlightColor((Color) evt.getNewValue());
                } else if (evt.getPropertyName().equals("multipletSelection")) {
                    setMultipletSelection((Boolean) evt.getNewValue());
                } else if (evt.getPropertyName().equals("selectionColor")) {
                    setSelectionColor((Color) evt.getNewValue());
                } else if (evt.getPropertyName().equals("integral13C") ||
                        evt.getPropertyName().equals("integral1H") ||
                        evt.getPropertyName().equals("infoType") ||
                        evt.getPropertyName().equals("integralColor") ||
                        evt.getPropertyName().equals("referenceColor") ||
                        evt.getPropertyName().equals("referenceInfoType") ||
                        evt.getPropertyName().equals("renderMode") ||
                        evt.getPropertyName().equals("spectrumColor") ||
                        evt.getPropertyName().equals("verticalText")) {
                    // These properties change how data sources and labels are built, so a full
                    // rebuild is needed; property names not listed here are ignored.
                    reload(true, true);
                }
            }
        });
    }

    private JSplitPane getChartPane() {
        if (chartPane == null) {
            // Continuous layout with the preview on top; setZoomType needs both charts, which the
            // getters in this constructor call have just created.
            chartPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                    getChartPreview(), getChartDisplay());
            setZoomType();
            /*
            Make the preview smaller resizable
             */
            chartPane.setResizeWeight(SELECTION_FOLLOWING_SIZE);
            chartPane.setDoubleBuffered(true);
            chartPane.setContinuousLayout(true);
        }
        return chartPane;
    }

    private GuidelineChartComponent getChartPreview() {
        if (chartPreview == null) {
            chartPreview = new GuidelineChartComponent();
            chartPreview.setDoubleBuffered(true);
            // Draws the domain reversed, in the same direction as the detail chart.
            chartPreview.getTransformer().setReverseDomain(true);
            chartPreview.setMinimumDomain(0.01);
            chartPreview.setMinimumRange(0.01);
            chartPreview.setConstantRange(new Interval<Double>(0.0, 0.05));
            chartPreview.getOptions().setHighlightColor(settings.getHighlightColor());
            chartPreview.getOptions().setSelectionColor(settings.getSelectionColor());
            chartPreview.setHighlightEnabled(true);

            chartPreview.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    if (evt.getButton() == MouseEvent.BUTTON3) {
                        // A fresh popup with a copy action is built on each right click.
                        getPopUpMenu(chartPreview).show(evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
            });

            chartPreview.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {

                    // A selection or highlight event whose areas already match the current
                    // multiplet falls through to the last branch, so it only resyncs the detail
                    // chart's visible area instead of reselecting.
                    if (evt.getPropertyName().equals("selection") &&
                            !matches((List<Area<Double>>) evt.getNewValue(), selected)) {

                        selectAreas((List<Area<Double>>) evt.getNewValue());

                    } else if (evt.getPropertyName().equals("highlight") &&
                            !matches((List<Area<Double>>) evt.getNewValue(), highlighted)) {

                        highlightAreas((List<Area<Double>>) evt.getNewValue());

                    } else {
                        // Every other preview property event copies the preview's domain and range
                        // to the detail chart's visible area.
                        getChartDisplay().setVisibleArea(
                                getChartPreview().getDomain(),
                                getChartPreview().getRange());
                    }
                }
            });

        }
        return chartPreview;
    }


    /**
     * Reports whether the areas from a chart event already describe target. It returns true when
     * both are null and false when only one is; otherwise it returns true if any area's domain
     * equals the multiplet's domain interval. Example: areas with domains 2.0 to 2.2 and 3.1 to
     * 3.3 match a multiplet spanning 3.1 to 3.3, while an empty list never matches. Listeners use
     * it to skip events that mirror the current state.
     */
    private boolean matches(List<Area<Double>> newValue, Multiplet target) {
        /*
        Check for null equality
         */
        if (newValue == null && target == null) {
            return true;
        } else if (newValue == null ^ target == null) {
            return false;
        }

        /*
        Check for presence of an area with matching domain
         */
        for (Area<Double> area : newValue) {
            if (area.getDomain().equals(new Interval<Double>(target.getDomainMin(), target.getDomainMax()))) {
                return true;
            }
        }
        return false;
    }

    private ZoomableChartComponent getChartDisplay() {
        if (chartDisplay == null) {
            chartDisplay = new ZoomableChartComponent();
            chartDisplay.setDoubleBuffered(true);
            // Keeps the detail chart at least 200 by 200 pixels while the split divider moves.
            chartDisplay.setMinimumSize(new Dimension(200, 200));
            chartDisplay.setConstantRange(new Interval<Double>(0.0, 0.05));
            chartDisplay.getOptions().setHighlightColor(settings.getHighlightColor());
            chartDisplay.getOptions().setSelectionColor(settings.getSelectionColor());
            // The built-in zoom policy is off; mouse-driven zooming goes through
            // NMRZoomEventPolicy instead.
            chartDisplay.setZoomPolicyType(ZoomableChartComponent.ZoomPolicyType.NONE);
            chartDisplay.setMousePolicy(new NMRZoomEventPolicy(chartDisplay));
            chartDisplay.setMinimumDomain(0.01);
            chartDisplay.setMinimumRange(0.01);
            chartDisplay.getTransformer().setReverseDomain(true);
            chartDisplay.getOptions().setGridlineColor(new Color(220, 220, 220));
            chartDisplay.setHighlightEnabled(true);
            chartDisplay.getOptions().setDisplayLegend(settings.isDisplayLegend());
            chartDisplay.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent event) {
                    // Reported only once the chart options are valid. The pixel position is
                    // converted to domain and range values, and the null old value makes every
                    // move fire.
                    if (chartDisplay.getOptions().isValid()) {
                        firePropertyChange(PROPERTY_KEY_MOUSE_LOCATION, null,
                                new Point2D.Double(getChartDisplay().getTransformer().getDomainElement(
                                        event.getPoint().x), getChartDisplay().getTransformer().getRangeElement(event.getPoint().y)));
                    }
                }
            });
            chartDisplay.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // The detail chart's zoom drives the preview's marked area.
                    if (evt.getPropertyName().equals("domain") ||
                            evt.getPropertyName().equals("range")) {
                        getChartPreview().setArea(
                                getChartDisplay().getVisibleDomain(),
                                getChartDisplay().getVisibleRange());
                    } else if (evt.getPropertyName().equals("selection") &&
                            !matches((List<Area<Double>>) evt.getNewValue(), selected)) {

                        selectAreas((List<Area<Double>>) evt.getNewValue());

                    } else if (evt.getPropertyName().equals("highlight") &&
                            !matches((List<Area<Double>>) evt.getNewValue(), highlighted)) {

                        highlightAreas((List<Area<Double>>) evt.getNewValue());
                    }
                }
            });

            chartDisplay.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    if (evt.getButton() == MouseEvent.BUTTON3) {
                        getPopUpMenu(chartDisplay).show(evt.getComponent(), evt.getX(), evt.getY());
                    }
                }
            });
        }
        return chartDisplay;
    }

    /**
     * Returns the predicted spectrum as it is drawn in the current render mode. For LINEPEAKS,
     * each call builds a new discrete source at the spectrum's local maxima with its own selection
     * model; otherwise it returns the shared NMRDataSource itself. source must be set.
     */
    private DataSource<?> getCurrentDatasource() {
        DataSource<?> result = null;
        if (DataSet.ValueType.LINEPEAKS == settings.getRenderMode()) {
            DiscreteDataSource<String> linePeakSource = (DiscreteDataSource<String>) DataSourceFactory.createSource(source, source.getSpectrum().getLocalMaximumPlaces(), DataSet.ValueType.LINEPEAKS);
            linePeakSource.setSelectionModel(new SpectrumSelectionModel<String>(source.getSpectrum(), linePeakSource));
            result = linePeakSource;
        } else {
            result = source;
        }
        return result;
    }

    /**
     * Builds a fresh source from the reference x and y values and pads its range by 5% of its
     * height on each side. Example: a range of 0 to 200 gives a size of 10 and a padded range of
     * -10 to 210. Returns null when there is no reference spectrum.
     */
    private DataSource<String> getReferenceDatasource() {
        if (referenceSpectrum == null) {
            return null;
        }
        DataSource<String> result;
        result = DataSourceFactory.createSource(referenceSpectrum.getXValues(), referenceSpectrum.getYValues(), settings.getRenderMode());
        double size = result.getRange().getMax() - result.getRange().getMin();
        size *= 0.05;
        result.setRange(new Interval<Double>(result.getRange().getMin() - size, result.getRange().getMax() + size));
        return result;
    }

    /**
     * Sets the NMR spectrum and the corresponding multiplet array.
     *
     * @param spectrum the spectrum
     * @param multiplets the multiplet array with multiplets grouped for every atom
     * @param keepSettings if true, the method tries to retrieve old zoom settings
     *                     of the shift chart
     */
    public void setSource(NMRSpectrum spectrum, Multiplet[] multiplets, boolean keepSettings) {
        // Each spectrum gets a new data source wrapper; reload is called with keepSelection false,
        // so the stored selection is not reapplied to the rebuilt charts.
        this.source = new NMRDataSource(spectrum);
        this.multiplets = multiplets;
        reload(keepSettings, false);
    }

    /**
     * Sets the NMR spectrum and the corresponding multiplet array.
     *
     * @param spectrum the spectrum
     * @param multiplets the multiplet array with multiplets grouped for every atom
     */
    public void setSource(NMRSpectrum spectrum, Multiplet[] multiplets) {
        // Defaults to keeping the zoom area.
        setSource(spectrum, multiplets, true);
    }

    /**
     * Sets the reference spectrum and calls reload()
     *
     * @param spectrum the reference spectrum
     */
    public void setReferenceSpectrum(MeasuredNMRSpectrum spectrum) {
        referenceSpectrum = spectrum;
        // Zoom and selection are restored after the charts are rebuilt with the new reference.
        reload(true, true);
    }

    /**
     * Selects the <b>multiplet</b> or if it's null clears the current selection.
     * If zoom following is enabled in the settings, the chart will display the
     * <b>multiplet</b>.
     *
     * @param multiplet the multiplet to be selected, if the currently selected equals
     *                  with the given a new event is not created. If <b>multiplet</b>
     *                  is null, the current selection is cleared.
     * @param ignoreZoomModifiers if true, the zoom area of the chart will be kept
     */
    private void select(Multiplet multiplet, boolean ignoreZoomModifiers) {
        // Runs only when the multiplet differs by identity from the current one;
        // setMultipletSelection clears first so that selecting the same multiplet again passes
        // this check.
        if (selected != multiplet && !(selected == null && multiplet == null)) {
            /*
            Selection changed
             */
            Multiplet oldValue = selected;
            // The field is updated before the charts are told, so if the charts report the new
            // areas back, matches already sees the new multiplet.
            selected = multiplet;
            if (multiplet != null) {
                DataSource<?> selectionSource = null;

                /*
                Select a region (the whole or the multiplet)
                 */
                if (settings.isSelectIndividualMultiplets()) {
                    /*
                    Select the whole multiplet
                     */
                    MultipletDataSource multipletSource = new MultipletDataSource(multiplet,
                            source.getRange().getMax());
                    // In LINE mode the multiplet curve is used as is; any other mode shows it as
                    // line peaks at the multiplet's local maxima.
                    if (settings.getRenderMode() == DataSet.ValueType.LINE) {
                        selectionSource = multipletSource;
                    } else {
                        selectionSource = DataSourceFactory.createSource(multipletSource,
                                multiplet.getLocalMaximumPlaces(), DataSet.ValueType.LINEPEAKS);
                    }
                } else {
                    // Without individual multiplet selection, the whole predicted spectrum source
                    // is marked, limited to the area built below.
                    selectionSource = getCurrentDatasource();
                }

                List<Area<Double>> areas = new ArrayList<Area<Double>>();
                // One area spanning the multiplet's shift interval and the full height from 0 to
                // the spectrum maximum; this needs source to be set.
                areas.add(new Area(new Interval(multiplet.getDomainMin(), multiplet.getDomainMax()),
                        new Interval(0.0, source.getRange().getMax())));

                List<DataSource<?>> sources = new ArrayList<DataSource<?>>();
                sources.add(selectionSource);
                getChartDisplay().setSelection(sources, areas);
                // Both charts receive the same source and area lists.
                getChartPreview().setSelection(sources, areas);

                /*
                Auto scrolling: the view follows the selected multiplet,
                widened to at least SELECTION_FOLLOWING_SIZE * total width
                 */
                if (!ignoreZoomModifiers && settings.isZoomFollows()) {
                    // Unless the preview zoom type is RANGE, the new domain is the multiplet span,
                    // widened around its center to at least SELECTION_FOLLOWING_SIZE of the
                    // preview's full domain. Example: a full domain of 0 to 12 gives a minimum
                    // width of 1.2, so a multiplet at 3.1 to 3.3, which is 0.2 wide, makes the
                    // view 2.6 to 3.8. The visible range is left unchanged.
                    Interval<Double> domain = getChartDisplay().getVisibleDomain();
                    double domainSize = getChartPreview().getOptions().getDomain().getMax() -
                            getChartPreview().getOptions().getDomain().getMin();
                    // With RANGE zoom the current visible domain is kept, though it is still
                    // widened if it is narrower than the minimum.
                    if (getChartPreview().getType() != GuidelineChartComponent.ZoomType.RANGE) {
                        domain = new Interval<Double>(multiplet.getDomainMin(),
                                multiplet.getDomainMax());
                    }
                    if (domain.getMax() - domain.getMin() < SELECTION_FOLLOWING_SIZE * domainSize) {
                        double center = (domain.getMax() + domain.getMin()) / 2.0;
                        domain.setMax(center + SELECTION_FOLLOWING_SIZE * domainSize / 2.0);
                        domain.setMin(center - SELECTION_FOLLOWING_SIZE * domainSize / 2.0);
                    }
                    getChartDisplay().setVisibleArea(domain, getChartDisplay().getVisibleRange());
                }
            } else {
                // A null multiplet clears the selection in both charts.
                getChartDisplay().setSelection(null, null);
                getChartPreview().setSelection(null, null);
            }
            // Fired only on an actual change, with the previous multiplet as the old value.
            firePropertyChange(PROPERTY_KEY_SELECTION, oldValue, multiplet);
        }
    }

    /**
     * Sets the <b>multiplet</b> as selected.
     *
     * @param multiplet the multiplet to select, null clears the selection
     */
    public void select(Multiplet multiplet) {
        select(multiplet, false);
    }

    /**
     * Sets the <b>multiplet</b> as highlighted.
     *
     * @param multiplet the multiplet to highlight, null value will stop
     *                  the highlighting of any multiplet.
     */
    public void highlight(Multiplet multiplet) {
        // Same identity check and area building as select, but without zoom following and with a
        // single source instead of a list.
        if (highlighted != multiplet && !(highlighted == null && multiplet == null)) {
            /*
            Highlight changed
             */
            Multiplet oldValue = highlighted;
            highlighted = multiplet;
            if (multiplet != null) {
                DataSource<?> highlightSource = null;

                /*
                Highlight a region (the whole or the multiplet)
                 */
                if (settings.isSelectIndividualMultiplets()) {
                    /*
                    Highlight the whole multiplet
                     */
                    MultipletDataSource multipletSource = new MultipletDataSource(multiplet,
                            source.getRange().getMax());
                    if (settings.getRenderMode() == DataSet.ValueType.LINE) {
                        highlightSource = multipletSource;
                    } else {
                        highlightSource = DataSourceFactory.createSource(multipletSource,
                                multiplet.getLocalMaximumPlaces(), DataSet.ValueType.LINEPEAKS);
                    }
                } else {
                    highlightSource = getCurrentDatasource();
                }

                List<Area<Double>> areas = new ArrayList<Area<Double>>();
                areas.add(new Area(new Interval(multiplet.getDomainMin(), multiplet.getDomainMax()),
                        new Interval(0.0, source.getRange().getMax())));

                getChartDisplay().setHighlight(highlightSource, areas);
                getChartPreview().setHighlight(highlightSource, areas);
            } else {
                getChartDisplay().setHighlight(null, null);
                getChartPreview().setHighlight(null, null);
            }
            // Fired only on an actual change, with the previous multiplet as the old value.
            firePropertyChange(PROPERTY_KEY_HIGHLIGHT, oldValue, multiplet);
        }
    }

    /**
     * Maps an area list from a chart event to a multiplet by looking up only the first area's
     * domain in multiplets. A null or empty list clears the selection; a domain that matches no
     * multiplet leaves the selection unchanged.
     */
    private void selectAreas(List<Area<Double>> target) {
        if (target != null && !target.isEmpty()) {
            Interval<Double> interval = target.get(0).getDomain();
            Multiplet multiplet = SpectrumUtility.getMultipletAt(interval, multiplets);

            if (multiplet != null && multiplet != selected) {
                select(multiplet);
            }
        } else {
            select(null);
        }
    }

    /**
     * Same mapping as selectAreas, applied to the highlight.
     */
    private void highlightAreas(List<Area<Double>> target) {
        if (target != null && !target.isEmpty()) {
            Interval<Double> interval = target.get(0).getDomain();
            Multiplet multiplet = SpectrumUtility.getMultipletAt(interval, multiplets);

            if (multiplet != null && multiplet != highlighted) {
                highlight(multiplet);
            }
        } else {
            highlight(null);
        }
    }

    /**
     * Reloads the data model without zoom-area, range modifiers, selection.
     * For controlling the behaviour of the reload call the other methods.
     */
    public void reload() {
        // Nothing is drawn until a predicted or a reference spectrum is set.
        if (source == null && referenceSpectrum == null) {
            return;
        }
        // full feeds the detail chart with all overlays; guide feeds the preview with only the
        // spectrum curves.
        Chart full = new Chart();
        Chart guide = new Chart();

        /*
        Source
         */
        if (source != null) {
            DataSource<?> result = getCurrentDatasource();
            ChartEntry predictedEntry = new ChartEntry(result, true, settings.getSpectrumColor());
            predictedEntry.setName("Predicted spectrum");
            full.add(predictedEntry);
            // The preview gets its own unnamed entry over the same data source.
            guide.add(new ChartEntry(result, true, settings.getSpectrumColor()));

            full.setAxisXName(createXAxisLabel(source.getSpectrum().getUnit().toString()));

            // NONE and REFERENCE_MAXIMUMS add no labels here.
            switch (settings.getInfoType()) {
                case ATOM_NUMBER:
                    /*
                    Draw the atom indices
                     */
                    full.add(new ChartEntry(SpectrumUtility.createAtomIndexChart(source.getSpectrum(), getTextOrientation(), solventNamesDisplayed), false, Color.red));
                    break;
                case SHIFT:
                    /*
                    Draw the shift values numbers
                     */
                    full.add(new ChartEntry(SpectrumUtility.createShiftChart(source.getSpectrum(), getTextOrientation(), solventNamesDisplayed), false, Color.red));
                    break;
            }
            // The integral is drawn only when its flag matches the current nucleus, for example
            // the 1H flag with H1; other nuclei get no integral.
            if ((settings.isDisplay1HIntegral() && settings.getNucleus() == NMRSpectrum.Nucleus.H1) || (settings.isDisplay13CIntegral() &&
                    settings.getNucleus() == NMRSpectrum.Nucleus.C13)) {
                /*
                Draw the integral
                 */
                ChartEntry integralEntry = new ChartEntry(SpectrumUtility.createIntegralDatasource(source), false, settings.getIntegralColor());
                integralEntry.setName("Integral function");
                full.add(integralEntry);
                full.add(new ChartEntry(SpectrumUtility.createIntegralInfoSource(source,
                        settings.getIntegralColor(), getTextOrientation()), false, settings.getIntegralColor()));
            }
        } else {
            // Without a predicted spectrum the axis label takes the reference unit; the guard at
            // the top ensures referenceSpectrum is non-null here.
            full.setAxisXName(createXAxisLabel(referenceSpectrum.getUnit().toString()));
        }

        /*
        Reference spectrum
         */
        if (referenceSpectrum != null) {
            // The same named entry is added to both charts.
            ChartEntry referenceEntry = new ChartEntry(getReferenceDatasource(), false, settings.getReferenceColor());
            referenceEntry.setName("Reference spectrum");
            guide.add(referenceEntry);
            full.add(referenceEntry);
            switch (settings.getReferenceInfoType()) {
                case REFERENCE_MAXIMUMS:
                    // Maximum labels are added only when the reference has at least one local
                    // maximum.
                    if (referenceSpectrum != null &&
                            referenceSpectrum.getLocalMaximumPlaces() != null &&
                            referenceSpectrum.getLocalMaximumPlaces().length > 0) {
                        full.add(SpectrumUtility.createLocalMaxChart(referenceSpectrum, getTextOrientation()));
                    }
                    break;
            }
        }
        // Setting the charts replaces their content; callers that want zoom and selection back use
        // the two-argument reload.
        getChartPreview().setChart(guide);
        getChartDisplay().setChart(full);
        revalidate();
        repaint();
    }

    /**
     * Creates the name of the x axis depending on the value of <b>unit</b>.
     *
     * @param unit the unit of the chart
     * @return the name of the x axis
     */
    private String createXAxisLabel(String unit) {
        // Example: the unit ppm gives an HTML label with an italic delta followed by / ppm.
        return "<html><i>\u03b4</i> / " + unit + "</html>";
    }

    /**
     * Reloads the data model, and if <b>keepZoom</b> equals true keeps the
     * current zoom.
     *
     * @param keepZoom whether to keep the previous zoom area
     * @param keepSelection if true keeps the current selection
     */
    public void reload(boolean keepZoom, boolean keepSelection) {
        // The visible area is captured before the rebuild and then clamped to the new chart's
        // extent. Example: a visible domain of 1 to 15 over a new chart domain of 0 to 12 becomes
        // 1 to 12. Selection and highlight are then reapplied without zoom following.
        Interval<Double> domain = null;
        Interval<Double> range = null;
        if (keepZoom) {
            domain = getChartDisplay().getVisibleDomain();
            range = getChartDisplay().getVisibleRange();
        }
        reload();
        if (keepZoom && domain != null && range != null) {
            domain = new Interval<Double>(
                    Math.max(domain.getMin(), getChartDisplay().getChart().getDomain().getMin()),
                    Math.min(domain.getMax(), getChartDisplay().getChart().getDomain().getMax())
            );
            range = new Interval<Double>(
                    Math.max(range.getMin(), getChartDisplay().getChart().getRange().getMin()),
                    Math.min(range.getMax(), getChartDisplay().getChart().getRange().getMax())
            );
            getChartDisplay().setVisibleArea(domain, range);
        }
        if (keepSelection) {
            select(selected, true);
            highlight(highlighted);
        }
    }

    /**
     * Reloads the data model, and if <b>multiplier</b> does not equal with 0.0 modifies it
     * zoom by this value (if 0.0 zoom-area and range keep untouched).
     *
     * @param multiplier the factor applied to the visible domain, 0.0 resets the zoom
     * @param keepSelection if true keeps the current selection
     */
    public void reload(double multiplier, boolean keepSelection) {
        // Both domain ends are multiplied before clamping. Example: a visible domain of 2 to 6
        // with multiplier 1.5 becomes 3 to 9 and is then clamped to the chart's domain. The range
        // is only clamped, not scaled, and with 0.0 no area is captured or reapplied.
        Interval<Double> domain = null;
        Interval<Double> range = null;
        if (multiplier != 0.0) {
            domain = getChartDisplay().getVisibleDomain();
            range = getChartDisplay().getVisibleRange();

        }
        reload();
        if (multiplier != 0.0 && domain != null && range != null) {
            domain = new Interval<Double>(
                    domain.getMin() * multiplier, domain.getMax() * multiplier);
            domain = new Interval<Double>(
                    Math.max(domain.getMin(), getChartDisplay().getChart().getDomain().getMin()),
                    Math.min(domain.getMax(), getChartDisplay().getChart().getDomain().getMax())
            );
            range = new Interval<Double>(
                    Math.max(range.getMin(), getChartDisplay().getChart().getRange().getMin()),
                    Math.min(range.getMax(), getChartDisplay().getChart().getRange().getMax())
            );
            getChartDisplay().setVisibleArea(domain, range);
        }
        if (keepSelection) {
            select(selected, true);
            highlight(highlighted);
        }
    }

    /**
     * Rebuilds the charts with zoom and selection kept.
     */
    private void setDisplayDifference(boolean visible) {
        reload(true, true);
    }

    private void setDisplayLegend(boolean display) {
        // Uses the field directly; the constructor sets it before the settings listener exists.
        chartDisplay.getOptions().setDisplayLegend(display);
        reload(true, true);
    }

    /**
     * Clears and then restores the selection so that select rebuilds its source under the current
     * multiplet mode; the zoom is not moved.
     */
    private void setMultipletSelection(boolean multipletBased) {
        Multiplet tempSelected = selected;
        select(null, true);
        select(tempSelected, true);
    }

    /**
     * Only the options change and both charts are repainted; a color change needs no data rebuild.
     */
    private void setHighlightColor(Color color) {
        getChartDisplay().getOptions().setHighlightColor(color);
        getChartPreview().getOptions().setHighlightColor(color);
        getChartDisplay().repaint();
        getChartPreview().repaint();
    }

    private void setSelectionColor(Color color) {
        getChartPreview().getOptions().setSelectionColor(color);
        getChartDisplay().getOptions().setSelectionColor(color);
        getChartDisplay().repaint();
        getChartPreview().repaint();
    }

    /**
     * Sets the number of decimal places displayed for X and Y axis decimal when rendering
     *
     * @param count the number of decimal digits to display
     */
    public void setDecimalCount(int count) {
        // The same count applies to both the X and the Y axis.
        getChartDisplay().setDecimalCount(count, count);
    }

    @Override
    public void print(Graphics graphics) {
        // Prints the preview and then the detail chart 10 pixels below it on a copy of the
        // graphics, which is disposed afterwards so the caller's context keeps its transform.
        Graphics2D g2d = (Graphics2D) graphics.create();
        chartPreview.print(g2d);
        g2d.translate(0, 10 + chartPreview.getHeight());
        chartDisplay.print(g2d);
        g2d.dispose();
    }

    /**
     * The image is taken each time getImage is called, not when the Drawable is made, so it shows
     * the chart as it is at that moment.
     */
    public Drawable getDisplay() {
        return new Drawable() {
            @Override
            public Image getImage() {
                return NMRChartComponent.this.getImage(chartDisplay);
            }
        };
    }

    public Drawable getPreview() {
        return new Drawable() {
            @Override
            public Image getImage() {
                return NMRChartComponent.this.getImage(chartPreview);
            }
        };
    }

    /**
     * Returns the preview component
     * @return the preview component
     */
    public GuidelineChartComponent getPreviewComponent() {
        // Built by the constructor, so this is non-null after construction.
        return chartPreview;
    }

    /**
     * Returns the display component
     * @return the display component
     */
    public ZoomableChartComponent getDisplayComponent() {
        return chartDisplay;
    }

    private BufferedImage getImage(JComponent component) {
        // Paints the component at its current size into an RGB image; the BufferedImage
        // constructor throws if the width or height is zero, so the component must already be laid
        // out.
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        component.paint(image.getGraphics());
        return image;
    }

    private JPopupMenu getPopUpMenu(final JComponent target) {
        // The copy action captures target and takes the image only when the item is chosen.
        JPopupMenu menu = new JPopupMenu("Menu");
        Action copyAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ClipboardHandler.putImageToClipboard(NMRChartComponent.this.getImage(target));
            }
        };

        copyAction.putValue(AbstractAction.NAME, "Copy to clipboard");
        menu.add(new JMenuItem(copyAction));
        return menu;
    }

    public void scaleDownReference() {
        if (referenceSpectrum != null) {
            // Scales the reference data in place and the steps compound: two calls leave 0.9025 of
            // the original, and a later scaleUpReference gives 0.9975, not 1.
            referenceSpectrum.scaleYValues(0.95);
            reload(true, true);
        }
    }

    public void scaleUpReference() {
        if (referenceSpectrum != null) {
            // Same in-place scaling as scaleDownReference, by 1.05 per call, followed by a rebuild
            // that keeps zoom and selection.
            referenceSpectrum.scaleYValues(1.05);
            reload(true, true);
        }
    }

    /**
     * Sets whether the solvent names should appear or not on the spectrum.
     * @param visible true if the names has to be displayed.
     */
    public void setSolventNamesDisplayed(boolean visible) {
        solventNamesDisplayed = visible;
        reload(true, true);
    }

    // 1 for vertical, 0 for horizontal text
    private int getTextOrientation() {
        return settings.isVerticalText() ? 1 : 0;
    }

    private void setZoomType() {
        // Both charts use NMR_2D; the preview maps selection mode 0 to horizontal zooming and 128
        // to NMR_2D.
        getChartDisplay().setType(NMR_2D);
        getChartPreview().setType(NMR_2D);
        getChartPreview().setSelectionMode(0, GuidelineChartComponent.ZoomType.HORIZONTAL);
        getChartPreview().setSelectionMode(128, NMR_2D);
    }

    public void horizontalZoomOut() {
        // Zoom steps act on the detail chart only; the detail chart's domain and range listener
        // updates the preview's area when those change.
        getChartDisplay().zoomOut(GuidelineChartComponent.ZoomType.HORIZONTAL);
    }

    public void horizontalZoomIn() {
        getChartDisplay().zoomIn(GuidelineChartComponent.ZoomType.HORIZONTAL);
    }

    public void verticalZoomOut() {
        getChartDisplay().zoomOut(GuidelineChartComponent.ZoomType.VERTICAL);
    }

    public void verticalZoomIn() {
        getChartDisplay().zoomIn(GuidelineChartComponent.ZoomType.VERTICAL);
    }

    public void resetZoom() {
        // Shows the full extent of the current chart; a chart must have been set by reload first.
        Chart chart = getChartDisplay().getChart();
        getChartDisplay().setVisibleArea(chart.getDomain(), chart.getRange());
    }

    public MeasuredNMRSpectrum getReferenceSpectrum() {
        return referenceSpectrum;
    }
}
