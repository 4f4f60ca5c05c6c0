/*
 * Collects tetrahedral stereo centers whose CIP value is UNKNOWN, which the class comment treats
 * as racemic. The visitor returned by createVisitor appends to the builder it receives, and
 * visitTH is its only method that acts. Double-bond, axial and atrop centers pass through without
 * effect.
 */
package com.beldetia.calculations.stereoanal.filters.tetrahedral;

import beldetia.struc.CIPStereoDescriptorIface;

import com.beldetia.calculations.stereoanal.filters.AbstractStereoFilter;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;

/**
 * Filter for the racemic tetrahedral stereo centers, i.e. those with unknown CIP value.
 */
@Beta
public class RacemicTetrahedralFilter extends AbstractStereoFilter<TetrahedralStereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(ImmutableList.Builder<TetrahedralStereoCenter> listBuilder) {
        return new StereoCenterVisitor() {

            @Override
            public void visitTH(TetrahedralStereoCenter center) {
                // Only the exact UNKNOWN constant matches, and a null value fails too. A WIGGLY
                // center also fails this test; UnresolvedTetrahedralFilter is the filter that
                // picks those up.
                if (center.getCIPValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.UNKNOWN) {
                    listBuilder.add(center);
                }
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
