/*
 * Keeps a typed table whose cell values live in the columns, while this field only counts rows and
 * holds the column list. Each column asks the field for a row's index through indexOf. Rows are
 * not stored: getRow builds a fresh handle from an index and this field. A row must be added
 * before its cells can be set, since a handle exists only for indices below the current count.
 */
package com.beldetia.calculations.util.cellfield.impl;

import com.beldetia.calculations.util.cellfield.CellField;
import com.beldetia.calculations.util.cellfield.CellFields;
import com.beldetia.calculations.util.cellfield.Column;
import com.beldetia.calculations.util.cellfield.Row;
import com.beldetia.calculations.util.cellfield.RowBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CellFieldImpl implements CellField {

    /**
     * Number of rows handed out so far; only addRow changes it, and valid indices run from 0 to
     * rowCount - 1.
     */
    private int rowCount = 0;
    private final List<Column<?>> columns = new ArrayList<Column<?>>();

    /**
     * @see CellField#getRowCount()
     */
    @Override
    public int getRowCount() {
        return rowCount;
    }

    /**
     * @see CellField#getRow(int)
     */
    @Override
    public Row getRow(int rowIndex) {
        if (rowIndex >= 0 && rowIndex < rowCount) {
            // A new handle is made on every call, so two calls with the same index give distinct
            // objects that resolve to the same index.
            return new RowImpl(rowIndex, this);
        } else {
            throw new IllegalArgumentException("Invalid row index " + rowIndex + " (rowCount=" + rowCount + ")");
        }
    }

    /**
     * @see CellField#addColumn(Class, String)
     */
    @Override
    public <T> Column<T> addColumn(Class<T> type, String name) {
        // Names are not checked, so columns with duplicate names are both kept; the column is
        // bound to this field so it can resolve rows through indexOf.
        Column<T> ret = new ColumnImpl<T>(type, name, this);
        this.columns.add(ret);
        return ret;
    }

    @Override
    public RowBuilder addRowBuilder() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * @see CellField#addRow()
     */
    @Override
    public Row addRow() {
        // The count is raised first so that getRow's bound check accepts the new last index: from
        // 0 rows the count becomes 1 and getRow(0) is returned.
        this.rowCount++;
        return this.getRow(rowCount - 1);
    }

    /**
     * @see CellField#set(Row, Column, Object) 
     */
    @Override
    public <T> void set(Row row, Column<T> col, T data) {
        // For columns made by addColumn, the column asks its own owning field for the row index,
        // so a row and column from different fields are rejected there as foreign.
        col.set(row, data);
    }

    /**
     * @see CellField#get(Row, Column) 
     */
    @Override
    public <T> T get(Row row, Column<T> col) {
        return col.get(row);
    }

    /**
     * @see Iterable#iterator()
     */
    @Override
    public Iterator<Row> iterator() {
        return new AbstractIterator<Row>() {

            private int i = 0;

            @Override
            protected Row computeNext() {
                // The count is read again on each step, so rows added while iterating are also
                // visited.
                if (i < getRowCount()) {
                    return getRow(i++);
                }

                return endOfData();
            }
        };
    }

    /**
     * @see CellField#indexOf(Row)
     */
    @Override
    public int indexOf(Row row) {
        Preconditions.checkNotNull(row);
        // Only handles built by getRow carry the index and owner this method reads, so any other
        // Row implementation is refused.
        if (!(row instanceof RowImpl)) {
            throw new IllegalArgumentException("Invalid row type " + row.getClass().getName());
        }

        RowImpl ri = (RowImpl) row;
        // The owner is compared by identity, so a row from another CellFieldImpl with the same
        // index is still rejected.
        if (ri.getCellField() != this) {
            throw new IllegalArgumentException("Foreign row");
        }

        return ri.getRowNumber();

    }

    public static class ConstructWrapper implements CellFields.ConstructNewCellFieldImpl {

        @Override
        public CellField construct() {
            return new CellFieldImpl();
        }
    }

    /**
     * @see CellField#getColumns()
     */
    @Override
    public List<Column<?>> getColumns() {
        // Copies the current columns into an immutable snapshot; columns added later do not show
        // up in a list returned earlier.
        return new ImmutableList.Builder<Column<?>>().addAll(this.columns).build();
    }

    /**
     * @see CellField#addStringColumn(String)
     */
    @Override
    public Column<String> addStringColumn(String id) {
        return this.addColumn(String.class, id);
    }

    /**
     * @see CellField#addIntegerColumn(String)
     */
    @Override
    public Column<Integer> addIntegerColumn(String id) {
        return this.addColumn(Integer.class, id);
    }

    /**
     * @see CellField#addDoubleColumn(String) 
     */
    @Override
    public Column<Double> addDoubleColumn(String id) {
        return this.addColumn(Double.class, id);
    }

    /**
     * @see CellField#addColumn(String) 
     */
    @Override
    public Column<Object> addColumn(String id) {
        return this.addColumn(Object.class, id);
    }
}
