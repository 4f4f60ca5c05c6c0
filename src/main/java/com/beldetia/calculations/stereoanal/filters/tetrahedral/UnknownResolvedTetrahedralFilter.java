/*
 * Collects tetrahedral stereo centers whose CIP value is in the base class's
 * KNOWN_TETRAHEDRAL_STEREO set and that carry an OR enhanced-stereo mark. It is the OR counterpart
 * of KnownResolvedTetrahedralFilter: a center with no mark passes that filter and fails this one.
 * The visitor from createVisitor writes into the supplied builder, and only visitTH acts.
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
 * and *or* (OR) enhanced stereo. This class filters the OR groups where the
 * atom with known stereochemistry is unknown. 
 */
@Beta
public class UnknownResolvedTetrahedralFilter extends AbstractStereoFilter<TetrahedralStereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(ImmutableList.Builder<TetrahedralStereoCenter> listBuilder) {
        return new StereoCenterVisitor() {

            @Override
            public void visitTH(TetrahedralStereoCenter center) {
                // Unlike KnownResolvedTetrahedralFilter, an absent mark here means rejection, not
                // acceptance.
                Optional<EnhancedStereo> o = center.getEnhancedStereo();

                // The three tests short-circuit left to right. isPresent must stay first so
                // o.get() is never reached on an absent Optional, where Guava's get throws.
                // Example: a known CIP value with an OR mark passes; a known value with an ABS
                // mark or no mark fails.
                if (o.isPresent() && 
                    AbstractStereoFilter.KNOWN_TETRAHEDRAL_STEREO.contains(center.getCIPValue()) && 
                    o.get().getType() == StereoConstants.EnhancedStereoType.OR) {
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
