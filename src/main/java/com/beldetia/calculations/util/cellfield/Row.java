package com.beldetia.calculations.util.cellfield;

/** A row of a {@link CellField}; its cells are read and written through the columns. */
public interface Row {
}
