package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;

/** Factory class for obtaining DataSetRenderer implementations for data sets. */
public final class RendererFactory {

    /** Private constructor to prevent instance creation of this utility class. */
    private RendererFactory() {
    }

    /**
     * @param dataSet
     *            to obtain renderer for
     * @return the renderer for the value type of the data set, or null if there is none
     */
    public static DataSetRenderer getRenderer(final DataSet<?> dataSet) {
        DataSetRenderer result = null;
        // Unlisted value types fall through to null, so callers must handle a missing renderer. A
        // new renderer instance is returned on every call.
        switch (dataSet.getValueType()) {
            case LINE:
                result = new LineRenderer();
                break;
            case TEXT:
                result = new TextRenderer();
                break;
            case POINT:
            // Square and triangle markers share PointRenderer, which picks the shape itself.
            case SQUARE:
            case TRIANGLE:
                result = new PointRenderer();
                break;
            case IMAGE:
                result = new ImageRenderer();
                break;
            case LINEPEAKS:
                result = new LinePeakRenderer();
                break;
            case INTERVAL_INFO:
                result = new IntervalInfoRenderer();
                break;
            case DIFFERENCE:
                result = new DifferenceRenderer();
                break;
            case BAR:
                result = new BarRenderer();
                break;
            case RASTER:
                result = new RasterRenderer();
                break;
            case BUBBLE:
                result = new BubbleRenderer();
                break;
            case SUMMARY:
                result = new SummaryRenderer();
                break;
            case PIE:
                result = new PieRenderer();
                break;
            case SCATTER:
                result = new ScatterRenderer();
                break;
            default:
                break;
        }
        return result;
    }
}
