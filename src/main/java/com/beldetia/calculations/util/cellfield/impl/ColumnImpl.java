package com.beldetia.calculations.util.cellfield.impl;

import com.beldetia.calculations.util.cellfield.CellField;
import com.beldetia.calculations.util.cellfield.Column;
import com.beldetia.calculations.util.cellfield.Row;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * @param <T> Type of data the column will contain (must match with the Class<T> variable given in
 * the constructor)
 */
public class ColumnImpl<T> implements Column<T> {

    private final List<T> data = new ArrayList<T>();
    private final String columnName; // column names are immutable
    private final CellField cellField;
    private final Class<T> type;

    /**
     * Creates a Column with a given id and store type.<br>
     * Should not be created manually, instead add a new column using
     * {@link CellField#addColumn(Class, String)} method.
     *
     * @param type class objet of the data type to store in the column
     * @param columnName column name
     * @param cellField CellField the column belongs to.
     */
    public ColumnImpl(Class<T> type, String columnName, CellField cellField) {
        this.type = type;
        this.columnName = columnName;
        this.cellField = cellField;
    }

    /**
     * @see Column#set(Row, Object)
     */
    @Override
    public void set(Row r, T value) {
        // intercept floating point operations for integer inputs
        T correctValue;
        // non-Integer values of an Integer column are parsed as double and truncated
        if (type == Integer.class && value != null && value.getClass() != Integer.class) {
            // Going through the string form means any value whose toString parses as a double is
            // accepted; e.g. 3.9 stores 3 and -2.5 stores -2, since the cast truncates toward
            // zero. A non-numeric string throws NumberFormatException.
            double v = Double.parseDouble(value.toString());
            correctValue = (T) Integer.valueOf((int) v);
        } else {
            correctValue = value; // everything else is identical
        }

        final int index = cellField.indexOf(r);
        // Gaps are filled with null so the list index equals the row index; setting row 5 on an
        // empty column adds five nulls, then the value.
        while (index > data.size()) {
            data.add(null);
        }
        if (index == data.size()) {
            data.add(correctValue);
        } else {
            data.set(index, correctValue);

        }
    }

    /**
     * @see Column#get(Row)
     */
    @Override
    public T get(Row r) {
        final int index = cellField.indexOf(r);
        // Rows past the end of the list were never set, so they read as null rather than failing.
        if (index >= data.size()) {
            return null;
        }
        return data.get(index);
    }

    /**
     * @see Column#getColumnName()
     */
    @Override
    public String getColumnName() {
        return columnName;
    }

    /**
     * @see Column#getType()
     */
    @Override
    public Class<T> getType() {
        return type;
    }

    /**
     * @see Column#asList()
     */
    @Override
    public List<T> asList() {
        // Pads the stored list itself to the row count, so the returned copy has exactly one entry
        // per row.
        while (data.size() < cellField.getRowCount()) {
            data.add(null);
        }
        return java.util.Collections.unmodifiableList(new ArrayList<T>(data));
    }
}
