package beldetia.calculations.training;

/**
 * The training data of a fitting: one descriptor row and one experimental value per training item.
 */
public interface DescriptorMatrix {

    /**
     * Appends a row. Rows shorter than the longest row count as padded with zeros.
     * @param descriptors the descriptor vector
     * @param value the experimental value
     */
    void addRow(double[] descriptors, double value);

    /** @return the number of rows */
    int getRowCount();

    /** @return the number of columns (the length of the longest row) */
    int getColumnCount();

    /**
     * @param i row index
     * @return the descriptors of the row, padded with zeros to {@link #getColumnCount()}
     */
    double[] getRow(int i);

    /**
     * @param i row index
     * @return the experimental value of the row
     */
    double getValue(int i);

    /** Removes every row. */
    void clear();
}
