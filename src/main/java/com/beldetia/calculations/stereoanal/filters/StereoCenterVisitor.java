/*
 * Declares one callback for each of the four stereo center classes, so a filter can act on a
 * center with its exact type and no cast.
 */
package com.beldetia.calculations.stereoanal.filters;

import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.annotations.Beta;

/**
 * Visitor for stereocenters.
 */
@Beta
public interface StereoCenterVisitor {
    /**
     * Filters that ignore a kind leave that method with an empty body, as every filter in this
     * package does for the kinds it drops.
     */
    void visitTH(TetrahedralStereoCenter tetrahedralStereoCenter);

    void visitCT(CisTransStereoCenter cisTransStereoCenter);

    void visitAx(AxialStereoCenter axialStereoCenter);

    void visitAt(AtropStereoCenter atropStereoCenter);
}
