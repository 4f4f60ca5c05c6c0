/*
 * Keeps axial centers whose CIP descriptor is M, m, P or p, in input order; the other three center
 * kinds, and axial centers with any other descriptor, are dropped.
 */
package com.beldetia.calculations.stereoanal.filters.axial;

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
public class KnownAxialFilter extends AbstractStereoFilter<AxialStereoCenter> {

    /**
     * Built once for the class and shared by every visitor it creates. Its members are disjoint
     * from the UNKNOWN and WIGGLY pair tested by UnknownAxialFilter, so no center passes both
     * filters.
     */
    private static final EnumSet<CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue> KNOWN_AXIAL_STEREO =
            EnumSet.of(CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.M,
                       CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.m,
                       CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.P,
                       CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.p);

    @Override
    protected StereoCenterVisitor createVisitor(final ImmutableList.Builder<AxialStereoCenter> listBuilder) {
        // Only visitAx has a body; the tetrahedral, cis/trans and atrop methods ignore their
        // centers.
        return new StereoCenterVisitor() {
            @Override
            public void visitTH(final TetrahedralStereoCenter tetrahedralStereoCenter) {
            }

            @Override
            public void visitCT(final CisTransStereoCenter cisTransStereoCenter) {
            }

            @Override
            public void visitAx(final AxialStereoCenter axialStereoCenter) {
                // Example: a center reporting m is added and one reporting WIGGLY is not; a null
                // descriptor also fails, because EnumSet.contains returns false for null.
                if (KNOWN_AXIAL_STEREO.contains(axialStereoCenter.getCIPValue())) {
                    listBuilder.add(axialStereoCenter);
                }
            }

            @Override
            public void visitAt(final AtropStereoCenter atropStereoCenter) {
            }
        };
    }
}
