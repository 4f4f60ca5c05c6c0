/*
 * Collects every double-bond stereo center without checking its descriptor, so Z, E and any other
 * value all pass. The visitor returned by createVisitor appends to the builder passed in, and
 * visitCT is its only method with a body. Tetrahedral, axial and atrop centers leave the builder
 * unchanged.
 */
package com.beldetia.calculations.stereoanal.filters.cistrans;

import com.beldetia.calculations.stereoanal.filters.AbstractStereoFilter;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;

/**
 * Filter for cis/trans stereo double bond centers.
 */
@Beta
public class CisTransDoubleBondFilter extends AbstractStereoFilter<CisTransStereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(ImmutableList.Builder<CisTransStereoCenter> listBuilder) {
        return new StereoCenterVisitor() {

            @Override
            public void visitTH(TetrahedralStereoCenter center) {
                // do nothing
            }

            @Override
            public void visitCT(CisTransStereoCenter center) {
                // Unlike the Z and E filters, nothing is tested here; a center visited twice is
                // added twice, since an ImmutableList builder keeps duplicates.
                listBuilder.add(center);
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
