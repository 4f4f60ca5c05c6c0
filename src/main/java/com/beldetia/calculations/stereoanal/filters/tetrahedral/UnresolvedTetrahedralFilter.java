/*
 * Collects tetrahedral stereo centers whose CIP value is WIGGLY, the value the class comment links
 * to a wavy bond on at least one connection. The visitor from createVisitor appends to the builder
 * it is given. visitTH is its only active method, so other center kinds never reach the builder.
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
 * Filter for unresolved tetrahedral stereo centers that have wavy in at least one
 * connection.
 */
@Beta
public class UnresolvedTetrahedralFilter extends AbstractStereoFilter<TetrahedralStereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(ImmutableList.Builder<TetrahedralStereoCenter> listBuilder) {
        return new StereoCenterVisitor() {

            @Override
            public void visitTH(TetrahedralStereoCenter center) {
                // This is a single identity test. UNKNOWN centers fail it and are collected by
                // RacemicTetrahedralFilter instead, so the two filters split those two values
                // between them.
                if (center.getCIPValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.WIGGLY) {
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
