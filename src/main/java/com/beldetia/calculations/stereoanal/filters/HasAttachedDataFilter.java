/*
 * Keeps every stereo center, of any of the four kinds, whose attached data is non-empty, returning
 * them typed as plain StereoCenter in input order.
 */
package com.beldetia.calculations.stereoanal.filters;

import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;

@Beta
public class HasAttachedDataFilter extends AbstractStereoFilter<StereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(final ImmutableList.Builder<StereoCenter> listBuilder) {
        // The visitor is typed per kind, so the same test is written four times; the bodies differ
        // only in parameter type, and a center with empty attached data is dropped whatever its
        // kind.
        return new StereoCenterVisitor() {
            @Override
            public void visitTH(final TetrahedralStereoCenter tetrahedralStereoCenter) {
                // getAttachedData must not return null here, because isEmpty is called on its
                // result directly.
                if (!tetrahedralStereoCenter.getAttachedData().isEmpty()) {
                    listBuilder.add(tetrahedralStereoCenter);
                }
            }

            @Override
            public void visitCT(final CisTransStereoCenter cisTransStereoCenter) {
                if (!cisTransStereoCenter.getAttachedData().isEmpty()) {
                    listBuilder.add(cisTransStereoCenter);
                }
            }

            @Override
            public void visitAx(final AxialStereoCenter axialStereoCenter) {
                if (!axialStereoCenter.getAttachedData().isEmpty()) {
                    listBuilder.add(axialStereoCenter);
                }
            }

            @Override
            public void visitAt(final AtropStereoCenter atropStereoCenter) {
                if (!atropStereoCenter.getAttachedData().isEmpty()) {
                    listBuilder.add(atropStereoCenter);
                }
            }
        };
    }
}
