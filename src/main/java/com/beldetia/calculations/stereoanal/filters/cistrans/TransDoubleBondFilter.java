/*
 * Collects double-bond stereo centers whose CIP descriptor is E and ignores all other center
 * kinds. createVisitor returns an anonymous visitor bound to the supplied list builder. visitCT is
 * its only method that can add, after one equality check, so the builder receives the E centers in
 * visiting order.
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
 * Filter for E double bonds.
 */
@Beta
public class TransDoubleBondFilter extends AbstractStereoFilter<CisTransStereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(ImmutableList.Builder<CisTransStereoCenter> listBuilder) {
        return new StereoCenterVisitor() {

            @Override
            public void visitTH(TetrahedralStereoCenter center) {
                // do nothing
            }

            @Override
            public void visitCT(CisTransStereoCenter center) {
                // A Z center, or one with a null value, fails this identity test and is skipped;
                // swapping the constant for Z gives the behaviour of CisDoubleBondFilter.
                if (center.getCIPValue() == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.E) {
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
