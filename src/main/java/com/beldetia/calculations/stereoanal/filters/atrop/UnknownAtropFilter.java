/*
 * Keeps atrop centers whose CIP descriptor is UNKNOWN or WIGGLY, in input order, dropping the
 * other three center kinds and atrop centers with any other descriptor.
 */
package com.beldetia.calculations.stereoanal.filters.atrop;

import beldetia.struc.CIPStereoDescriptorIface;

import com.beldetia.calculations.stereoanal.filters.AbstractStereoFilter;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;

import java.util.EnumSet;

@Beta
public class UnknownAtropFilter extends AbstractStereoFilter<AtropStereoCenter> {
    @Override
    protected StereoCenterVisitor createVisitor(final ImmutableList.Builder<AtropStereoCenter> listBuilder) {
        // Only visitAt can add to the builder; the tetrahedral, cis/trans and axial methods do
        // nothing.
        return new StereoCenterVisitor() {
            @Override
            public void visitTH(final TetrahedralStereoCenter tetrahedralStereoCenter) {
            }

            @Override
            public void visitCT(final CisTransStereoCenter cisTransStereoCenter) {
            }

            @Override
            public void visitAx(final AxialStereoCenter axialStereoCenter) {
            }

            @Override
            public void visitAt(final AtropStereoCenter atropStereoCenter) {
                // A new two-member set is built on each visit. It shares no member with the M, m,
                // P, p set in KnownAtropFilter, so the two filters never return the same center; a
                // null descriptor does not match.
                if (EnumSet.of(CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.UNKNOWN, CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.WIGGLY)
                        .contains(atropStereoCenter.getCIPValue())) {
                    listBuilder.add(atropStereoCenter);
                }
            }
        };
    }
}
