package com.beldetia.search;

import beldetia.struc.Molecule;

/**
 * Creates the custom matcher of a query and a target.
 */
public interface CustomMatcherFactory {
    /**
     * Called with both molecules, so a matcher can depend on the pair.
     */
    CustomMatcher create(Molecule query, Molecule target);
}
