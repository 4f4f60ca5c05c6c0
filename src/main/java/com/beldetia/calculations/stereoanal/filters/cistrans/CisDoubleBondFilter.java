/*
 * Collects double-bond stereo centers whose CIP descriptor is Z and ignores every other kind of
 * center. createVisitor returns an anonymous StereoCenterVisitor that writes into the list builder
 * it was given. Only visitCT can add, and only after the descriptor check, so the builder receives
 * the Z double bonds in the order they were visited.
 */
package com.beldetia.calculations.stereoanal.filters.cistrans;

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
 * Filter for the Z double bonds.
 */
@Beta
public class CisDoubleBondFilter extends AbstractStereoFilter<CisTransStereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(ImmutableList.Builder<CisTransStereoCenter> listBuilder) {
        return new StereoCenterVisitor() {

            @Override
            public void visitTH(TetrahedralStereoCenter center) {
                // do nothing
            }

            @Override
            public void visitCT(CisTransStereoCenter center) {
                // Identity comparison against the enum constant, so an E center or one whose value
                // is null fails it and is left out.
                if (center.getCIPValue() == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.Z) {
                    listBuilder.add(center);
                }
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
