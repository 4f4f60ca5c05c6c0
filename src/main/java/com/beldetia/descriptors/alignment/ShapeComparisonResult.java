package com.beldetia.descriptors.alignment;

import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.ComparisonResult;
import com.google.common.annotations.Beta;

/**
 * The result of a 3D shape comparison: the scores and the two structures in the orientation
 * (and conformation) of the best alignment found.
 */
@Beta
public interface ShapeComparisonResult extends ComparisonResult {

    /** The target structure aligned onto the query. */
    Molecule getAlignedTarget();

    /** The query structure in the frame of the alignment. */
    Molecule getAlignedQuery();
}
