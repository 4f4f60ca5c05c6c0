package com.beldetia.chart.dataset;

import com.beldetia.chart.model.Transformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to select and get selected members of the <code>DataSource</code>.
 *
 */
public class SelectionUtility {

    /**
     * Gets the selected items of the <code>DiscreteDataSource</code> based on the x,y screen coordinates.
     * @param <T> the type of data
     * @param source the source to get the selection from
     * @param x screen x coordinate of selection
     * @param y screen y coordinate of selection
     * @param transformer the transformer for coordinate transformations
     * @return the selected dataset's part
     */
    public static <T> DataSet<T> getSelectedItems(DiscreteDataSource<T> source, double x, double y, Transformer transformer) {
        return getSelectedItems(source, source.getSelectionModel().getSelection(x, y, transformer));
    }

    /**
     * Gets the selected items of the datasource based on the given parameters.
     * @param <T> the type of data
     * @param source the source to get the selection from
     * @param selectedAreas the selected locations
     * @return the selected dataset's part
     */
    public static <T> DataSet<T> getSelectedItems(DataSource<T> source, List<Area<Double>> selectedAreas) {
        if (source == null || selectedAreas == null)
            return null;
        // Sampling distance 1 with the source's full area, so every entry is considered.
        DataSet<T> set = source.getDataSet(1, source.getArea());
        DataSet<T> result = set.createEmptySet();
        for (DataSetEntry<T> entry : set) {
            // An entry inside several areas is added once per area, so duplicates are possible.
            for (Area<Double> area : selectedAreas) {
                if (area.contains(entry.getLocation(), entry.getValue()))
                    result.add(entry);
            }
        }
        return result;
    }


    /**
     * Gets the selected items of the datasource based on the x,y screen coordinates.
     * @param <T> the type of data
     * @param source source to get selection from
     * @param x screen x coordinate of selection
     * @param y screen y coordinate of selection
     * @param transformer the transformer for coordinate transformations
     * @return the selected dataset's part
     */
    public static <T> DataSet<T> getSelectedItems(DataSource<T> source, double x, double y, Transformer transformer) {
        return getSelectedItems(source, source.getSelectionModel().getSelection(x, y, transformer));
    }

    public static List<Area<Double>> getSelectedAreasFor(List<DataSetEntry<?>> dataSet) {
        List<Area<Double>> result = new ArrayList<Area<Double>>();
        for (DataSetEntry<?> entry : dataSet) {
            result.add(new Area<Double>(
                    new Interval<Double>(entry.getLocation() - Double.MIN_VALUE, entry.getLocation() + Double.MIN_VALUE),
                    new Interval<Double>(entry.getValue() - Double.MIN_VALUE, entry.getValue() + Double.MIN_VALUE)));
        }
        return result;
    }
}
