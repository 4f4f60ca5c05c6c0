package com.beldetia.calculations.util.cellfield;

import java.util.List;

/**
 * A column of a {@link CellField}: a name, the type of its values, and a value (possibly null) for
 * each row.
 *
 * @param <T> the type of the values
 */
public interface Column<T> {

    void set(Row row, T value);

    /** The value of the row; null if it was not set. */
    T get(Row row);

    String getColumnName();

    /**
     * The runtime class of T, which erased generics cannot give at run time.
     */
    Class<T> getType();

    /** The values of all rows, in row order. */
    List<T> asList();
}
