package com.beldetia.calculations.util.cellfield;

/** Builds a row of a {@link CellField} cell by cell before adding it. */
public interface RowBuilder {
}
