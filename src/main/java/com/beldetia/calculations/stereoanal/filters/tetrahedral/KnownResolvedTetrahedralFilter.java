/*
 * Collects tetrahedral stereo centers with a known CIP value that carry either no enhanced-stereo
 * mark or an ABS mark. The visitor from createVisitor adds to the builder it is handed, and
 * visitTH is its only active method. That method checks the descriptor against the base class's
 * KNOWN_TETRAHEDRAL_STEREO set, then checks the optional enhanced-stereo group; centers marked
 * with any other type are dropped.
 */
package com.beldetia.calculations.stereoanal.filters.tetrahedral;

import com.beldetia.calculations.stereoanal.StereoConstants;
import com.beldetia.calculations.stereoanal.filters.AbstractStereoFilter;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.EnhancedStereo;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * Filters the receiving collection for tetrahedral stereo centers with known
 * and *absolute* (ABS) enhanced stereo
 */
@Beta
public class KnownResolvedTetrahedralFilter extends AbstractStereoFilter<TetrahedralStereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(ImmutableList.Builder<TetrahedralStereoCenter> listBuilder) {
        return new StereoCenterVisitor() {

            @Override
            public void visitTH(TetrahedralStereoCenter center) {
                // The enhanced-stereo mark is optional, and an absent value counts the same as ABS
                // here.
                Optional<EnhancedStereo> enhStereo = center.getEnhancedStereo();

                // Both parts must hold. In the second part isPresent is tested first so get() runs
                // only when a value exists, because Guava's Optional.get throws on an absent
                // value. Example: a known center with an OR mark fails, while a known one with no
                // mark passes.
                if (AbstractStereoFilter.KNOWN_TETRAHEDRAL_STEREO.contains(center.getCIPValue()) && 
                    (!enhStereo.isPresent() || enhStereo.get().getType() == StereoConstants.EnhancedStereoType.ABS)) {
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
