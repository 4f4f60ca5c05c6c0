package com.beldetia.calculations.util.cellfield.impl;

import com.beldetia.calculations.util.cellfield.Row;

/** A row of a {@link CellFieldImpl}: its index in the field; equal to rows of the same index and field. */
public class RowImpl implements Row {

    private final int rowNumber;
    private final CellFieldImpl cellField;

    public RowImpl(int rowNumber, CellFieldImpl cellField) {
        this.rowNumber = rowNumber;
        this.cellField = cellField;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public CellFieldImpl getCellField() {
        return cellField;
    }

    @Override
    public boolean equals(Object o) {
        // The fields are compared by identity, so rows of two distinct fields are never equal.
        // This matches the identityHashCode in hashCode.
        return o instanceof RowImpl && ((RowImpl) o).rowNumber == rowNumber && ((RowImpl) o).cellField == cellField;
    }

    @Override
    public int hashCode() {
        // Uses the field's identity hash, consistent with the == comparison in equals.
        return 31 * System.identityHashCode(cellField) + rowNumber;
    }

    @Override
    public String toString() {
        return "row " + rowNumber;
    }
}
