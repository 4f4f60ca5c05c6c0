package com.beldetia.transformer.util;

import java.util.List;

import beldetia.struc.Molecule;

/**
 * A target molecule with the query hits found in it; each hit maps query atom indices to target atom
 * indices (a negative entry marks an implicit hydrogen of the atom at its absolute value).
 */
public class SearchHit {

    private final Molecule target;
    private final List<int[]> hits;

    /**
     * The given list and hit arrays are kept as they are, so later changes show through getHits.
     */
    public SearchHit(Molecule target, List<int[]> hits) {
        this.target = target;
        this.hits = hits;
    }

    public Molecule getTarget() {
        return target;
    }

    public List<int[]> getHits() {
        return hits;
    }
}
