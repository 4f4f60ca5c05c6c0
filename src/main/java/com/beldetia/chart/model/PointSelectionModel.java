package com.beldetia.chart.model;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.Interval;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the entry of the source nearest (in pixels) to the click: the selection is a point-like
 * area around that entry.
 *
 * @param <T> the type of the data of the source
 */
public class PointSelectionModel<T> implements SelectionModel<T> {

    private final DataSource<T> source;

    public PointSelectionModel(DataSource<T> source) {
        this.source = source;
    }

    @Override
    public List<Area<Double>> getSelection(double x, double y, Transformer transformer) {
        // The data at the current resolution, where 1/ratio is domain units per pixel. For
        // example, 400 pixels over a domain of size 100 ask for 0.25.
        DataSet<T> set = source.getDataSet(1.0 / transformer.getHorizontalRatio(), source.getArea());
        // An empty source selects nothing, signalled by null as the interface states.
        if (set == null || set.isEmpty()) {
            return null;
        }
        int px = transformer.getHorizontalPixel(x);
        int py = transformer.getVerticalPixel(y);
        DataSetEntry<T> nearest = null;
        double min = Double.MAX_VALUE;
        for (DataSetEntry<T> e : set) {
            // The distance is in pixels, so the entry nearest on screen wins whatever the axis
            // scales are. On a tie the first entry stays, since only a smaller distance replaces
            // it.
            double d = Math.hypot(transformer.getHorizontalPixel(e.getLocation()) - px,
                    transformer.getVerticalPixel(e.getValue()) - py);
            if (d < min) {
                min = d;
                nearest = e;
            }
        }
        List<Area<Double>> result = new ArrayList<Area<Double>>();
        // Double.MIN_VALUE is the smallest positive double. Beside most values the sum rounds back
        // to the value, so the area is the point itself.
        result.add(new Area<Double>(
                new Interval<Double>(nearest.getLocation() - Double.MIN_VALUE, nearest.getLocation() + Double.MIN_VALUE),
                new Interval<Double>(nearest.getValue() - Double.MIN_VALUE, nearest.getValue() + Double.MIN_VALUE)));
        return result;
    }

    @Override
    public DataSource<T> getSelectedSource() {
        return source;
    }
}
