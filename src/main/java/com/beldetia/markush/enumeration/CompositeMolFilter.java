/*
 * Combines filters with logical AND, checking them in insertion order and stopping at the first
 * rejection; with no filters every molecule is accepted.
 */
package com.beldetia.markush.enumeration;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CompositeMolFilter implements MolFilter {

    private final List<MolFilter> filters = new ArrayList<>();

    public CompositeMolFilter() {
    }

    /**
     * Only the collection's elements are copied, so later changes to the passed collection do not
     * reach this filter.
     */
    public CompositeMolFilter(Collection<MolFilter> molFilters) {
        for (MolFilter f : molFilters) {
            this.filters.add(f);
        }
    }

    public void addFilter(MolFilter filter) {
        this.filters.add(filter);
    }

    @Override
    public boolean accept(Molecule mol) {
        for (MolFilter filter : filters) {
            if (!filter.accept(mol)) {
                return false;
            }
        }
        return true;
    }

}
