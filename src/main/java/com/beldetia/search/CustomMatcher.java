package com.beldetia.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * An additional atom and bond matching rule of a search.
 */
public interface CustomMatcher {

    /** Returns true if the query atom may match the target atom. */
    boolean match(MolAtom queryAtom, MolAtom targetAtom);

    /** Returns true if the query bond may match the target bond. */
    boolean match(MolBond queryBond, MolBond targetBond);
}
