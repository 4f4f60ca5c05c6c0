/*
 * Keeps every AxialStereoCenter from the input, typed as such and in input order, and drops the
 * other three kinds whatever their descriptor or data.
 */
package com.beldetia.calculations.stereoanal.filters.axial;

import com.beldetia.calculations.stereoanal.filters.AbstractStereoFilter;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;

@Beta
public class AxialFilter extends AbstractStereoFilter<AxialStereoCenter> {
    @Override
    protected StereoCenterVisitor createVisitor(final ImmutableList.Builder<AxialStereoCenter> listBuilder) {
        // The three empty methods are what discard tetrahedral, cis/trans and atrop centers; none
        // of them touches the builder.
        return new StereoCenterVisitor() {
            @Override
            public void visitTH(final TetrahedralStereoCenter tetrahedralStereoCenter) {
            }

            @Override
            public void visitCT(final CisTransStereoCenter cisTransStereoCenter) {
            }

            @Override
            public void visitAx(final AxialStereoCenter axialStereoCenter) {
                // Added with no descriptor test, so the result contains every center that
                // KnownAxialFilter or UnknownAxialFilter would keep from the same input.
                listBuilder.add(axialStereoCenter);
            }

            @Override
            public void visitAt(final AtropStereoCenter atropStereoCenter) {
            }
        };
    }
}
