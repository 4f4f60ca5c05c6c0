/*
 * Keeps atrop centers whose CIP descriptor is M, m, P or p, in input order; the other three center
 * kinds, and atrop centers with any other descriptor, are dropped.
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
public class KnownAtropFilter extends AbstractStereoFilter<AtropStereoCenter> {

    /**
     * Built once for the class and shared by every visitor it creates. Its members are disjoint
     * from the UNKNOWN and WIGGLY pair tested by UnknownAtropFilter, so no center passes both
     * filters.
     */
    private static final EnumSet<CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue> KNOWN_ATROP_STEREO =
            EnumSet.of(CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.M,
                       CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.m,
                       CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.P,
                       CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.p);

    @Override
    protected StereoCenterVisitor createVisitor(final ImmutableList.Builder<AtropStereoCenter> listBuilder) {
        // Only visitAt has a body; the tetrahedral, cis/trans and axial methods ignore their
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
            }

            @Override
            public void visitAt(final AtropStereoCenter atropStereoCenter) {
                // Example: a center reporting P is added and one reporting UNKNOWN is not; a null
                // descriptor also fails, because EnumSet.contains returns false for null.
                if (KNOWN_ATROP_STEREO.contains(atropStereoCenter.getCIPValue())) {
                    listBuilder.add(atropStereoCenter);
                }
            }
        };
    }
}
