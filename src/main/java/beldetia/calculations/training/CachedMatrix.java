package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor matrix kept in memory. Rows may be added from several threads.
 */
public class CachedMatrix implements DescriptorMatrix {

    private final List<double[]> rows = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();
    private int columnCount = 0;

    @Override
    public synchronized void addRow(double[] descriptors, double value) {
        // Copied, so a caller reusing its array cannot change the stored row.
        rows.add(descriptors.clone());
        values.add(value);
        // The column count is the longest row so far; shorter rows are padded in getRow.
        columnCount = Math.max(columnCount, descriptors.length);
    }

    @Override
    public synchronized int getRowCount() {
        return rows.size();
    }

    @Override
    public synchronized int getColumnCount() {
        return columnCount;
    }

    @Override
    public synchronized double[] getRow(int i) {
        double[] r = rows.get(i);
        if (r.length == columnCount) {
            // Copied, so callers cannot change the stored row.
            return r.clone();
        }
        // A new array is zero-filled, which pads the shorter row.
        double[] padded = new double[columnCount];
        System.arraycopy(r, 0, padded, 0, r.length);
        return padded;
    }

    @Override
    public synchronized double getValue(int i) {
        return values.get(i);
    }

    @Override
    public synchronized void clear() {
        rows.clear();
        values.clear();
        columnCount = 0;
    }
}
