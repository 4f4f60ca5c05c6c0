package com.beldetia.calculations.util.cellfield;

import java.util.List;

/**
 * A collection of Rows and Columns, that really get backed up by a normal Objects.<br>
 * <br>
 * Just a simple 2D table-like structure where each column has a type.
 */
public interface CellField extends Iterable<Row> {
    
    /**
     * How many rows are stored in this CellField.
     * 
     * @return The number of rows there are in this CellField.
     */
    public int getRowCount();

    /**
     * 
     * @param rowIndex Index of the row. Must be between 0 and row count -1
     * @return Row object if required index is available
     * @throws IllegalArgumentException if no Row is stored under the required index.
     */
    public Row getRow(int rowIndex);

    /**
     * Returns the row index of a specific Row
     * 
     * @param row Row to search
     * @return reversed getRow(int)
     * @throws IllegalArgumentException If the Row is invalid.
     */
    public int indexOf(Row row);

    /**
     * 
     * @return <b>IMMUTABLE</b> list of Columns in the current CellField
     */
    public List<Column<?>> getColumns();

    /**
     * Add a new Column of a given type to the CellField
     * 
     * @param clazz type of data the column can store.
     * @param id Text identifier of the Column.
     * @return Column object so setXXX(Row),getXXX(Row) methods can be used
     */
    public <T> Column<T> addColumn(Class<T> clazz, String id);

    /**
     * Add a new String column
     * @param id Identifier of the Column. typeof(String)
     * @return Column<String>
     */
    public Column<String> addStringColumn(String id);

    /**
     * Add a new Integer column
     * @param id Identifier of the Column. typeof(Integer)
     * @return Column<Integer>
     */
    public Column<Integer> addIntegerColumn(String id);

    /**
     * Add a new Double column
     * @param id Identifier of the Column. typeof(Double)
     * @return Column<Double>
     */
    public Column<Double> addDoubleColumn(String id);

    /**
     * Add a new Object column
     * @param id Identifier of the Column. typeof(Object)
     * @return Column<Object>
     */
    public Column<Object> addColumn(String id);

    /**
     * Get a new row builder to help less code duplication
     * 
     * @return new row builder without any values
     */
    public RowBuilder addRowBuilder();

    /**
     * Add a new row. This new row is completely empty (i.e. needs all values to be filled one by one)
     * 
     * @return newly added row
     */
    public Row addRow();

    /**
     * Sets a value to the Row-Column cell.
     * 
     * @param r Row to add the data to
     * @param c Corresponding Column
     * @param data Data to set
     * @throws IllegalArgumentException if the row does not belong to the cellfield.
     * Effectively the same as c.set(r,s).
     */
    public <T> void set(Row r, Column<T> c, T data);

    /**
     * Gets a value from the Row-Column cell.
     * @param <T> class of the value of the column
     * @param r Row to get the data from.
     * @param c Used column to get the data
     * @return data of the given cell
     * @throws IllegalArgumentException if the row does not belong to the cellfield.
     */
    public <T> T get(Row r, Column<T> c);
}
