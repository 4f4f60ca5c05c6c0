/*
 * Collects every tetrahedral stereo center regardless of its CIP value or enhanced-stereo mark.
 * createVisitor returns a visitor that writes into the supplied builder from visitTH alone, so
 * each of the other tetrahedral filters keeps a subset of what this one keeps.
 */
package com.beldetia.calculations.stereoanal.filters.tetrahedral;

import com.beldetia.calculations.stereoanal.filters.AbstractStereoFilter;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;

/**
 * Serves only tetrahedral stereo centers.
 */
@Beta
public class TetrahedralFilter extends AbstractStereoFilter<TetrahedralStereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(ImmutableList.Builder<TetrahedralStereoCenter> listBuilder) {
        return new StereoCenterVisitor() {

            @Override
            public void visitTH(TetrahedralStereoCenter center) {
                // Nothing is tested, so known, UNKNOWN and WIGGLY centers are all added, and
                // repeated visits add repeated entries.
                listBuilder.add(center);
            }

            @Override
            public void visitCT(CisTransStereoCenter center) {
                // do nothing
            }

            @Override
            public void visitAx(AxialStereoCenter center) {
                // do nothing
            }

            @Override
            public void visitAt(AtropStereoCenter center) {
                // do nothing
            }
        };
    }
}
