/*
 * Collects double-bond stereo centers whose CIP descriptor is assigned, meaning Z or E, so it
 * keeps the union of what the Z-only and E-only filters keep. The visitor from createVisitor
 * writes into the builder it receives. Only visitCT reads anything: it fetches the descriptor once
 * and tests it against the two constants.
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
 * Filters the receiving collection for known/assigned {@link CisTransStereoCenter}s.
 */
@Beta
public class KnownDoubleBondFilter extends AbstractStereoFilter<CisTransStereoCenter> {

    @Override
    protected StereoCenterVisitor createVisitor(ImmutableList.Builder<CisTransStereoCenter> listBuilder) {
        return new StereoCenterVisitor() {

            @Override
            public void visitTH(TetrahedralStereoCenter center) {
                // do nothing
            }

            @Override
            public void visitCT(CisTransStereoCenter center) {
                // The value is read once into a local so both comparisons test the same value
                // without a second call.
                CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue cip = center.getCIPValue();

                // Either constant qualifies; any other value, including null, fails both == tests,
                // so such a center is not added.
                if (cip == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.Z ||
                    cip == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.E) {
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
