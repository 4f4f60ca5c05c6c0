/*
 * Supplies the stereo-center filters used in stereoisomer enumeration. Each filter builds a
 * StereoCenterVisitor that adds the centers it keeps to the given ImmutableList builder, and a
 * center's accept call picks the visit method for its kind. The filters differ only in which kinds
 * are tested against UNKNOWN_STEREO. noFilter keeps every center, unknownStereoFilter keeps only
 * undefined centers of all four kinds, and each protect filter keeps undefined centers of one kind
 * plus every center of the other kinds. StereoisomerEnumeration chooses a filter from its two
 * protect settings and uses unknownStereoFilter when both are on.
 */
package com.beldetia.calculations.stereoisomers;

import beldetia.struc.CIPStereoDescriptorIface;

import com.beldetia.calculations.stereoanal.filters.AbstractStereoFilter;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.beldetia.calculations.stereoanal.stereocenters.AtropStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.AxialStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.CisTransStereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.beldetia.calculations.stereoanal.stereocenters.TetrahedralStereoCenter;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashSet;

public class StereoFilters {

    /**
     * The UNKNOWN and WIGGLY constants of each of the four stereo kinds; these values count as
     * undefined, so their centers are open to enumeration.
     */
    private static final CIPStereoDescriptorIface.CIPValue[] SET_VALUES = {
            CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.UNKNOWN,
            CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.WIGGLY,
            CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.UNKNOWN,
            CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.WIGGLY,
            CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.UNKNOWN,
            CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.WIGGLY,
            CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.UNKNOWN,
            CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.WIGGLY
    };

    /**
     * Lookup uses enum equality, so a constant matches only its own entry: a tetrahedral UNKNOWN
     * value is found through the tetrahedral UNKNOWN entry, not through the cis-trans one.
     */
    private static final HashSet<CIPStereoDescriptorIface.CIPValue> UNKNOWN_STEREO = new HashSet<>(Arrays.asList(SET_VALUES));

    /**
     * Holds only static factories and nested filters, so it is not instantiated.
     */
    private StereoFilters() {
    }

    /**
     * Returns stereo centers with unknown stereochemistry (UNKNOWN or WIGGLY values).
     */
    public static AbstractStereoFilter<StereoCenter> unknownStereoFilter() {
        return new UnknownStereoFilter();
    }

    /**
     * Returns every individual stereo center except for stereo centers
     * with tetrahedral stereochemistry marked.
     */
    public static AbstractStereoFilter<StereoCenter> protectKnownTetrahedralFilter() {
        return new ProtectKnownTetrahedralStereoFilter();
    }

    /**
     * Returns every individual stereo center except for stereo centers
     * with some cis-trans stereochemistry marked.
     */
    public static AbstractStereoFilter<StereoCenter> protectKnownDoubleBondFilter() {
        return new ProtectKnownCisTransStereoFilter();
    }

    /**
     * Returns every individual stereo center.
     */
    public static AbstractStereoFilter<StereoCenter> noFilter() {
        // Anonymous filter whose visitor adds the center in every visit method, so no center is
        // dropped.
        return new AbstractStereoFilter<StereoCenter>() {
            @Override
            protected StereoCenterVisitor createVisitor(final ImmutableList.Builder<StereoCenter> listBuilder) {
                return new StereoCenterVisitor() {
                    @Override
                    public void visitTH(TetrahedralStereoCenter tetrahedralStereoCenter) {
                        listBuilder.add(tetrahedralStereoCenter);
                    }

                    @Override
                    public void visitCT(CisTransStereoCenter cisTransStereoCenter) {
                        listBuilder.add(cisTransStereoCenter);
                    }

                    @Override
                    public void visitAx(AxialStereoCenter axialStereoCenter) {
                        listBuilder.add(axialStereoCenter);
                    }

                    @Override
                    public void visitAt(AtropStereoCenter atropStereoCenter) {
                        listBuilder.add(atropStereoCenter);
                    }
                };
            }
        };
    }

    /**
     * Filters stereo centers with unknown stereochemistry (UNKNOWN or WIGGLY values).
     */
    private static class UnknownStereoFilter extends AbstractStereoFilter<StereoCenter> {

        @Override
        protected StereoCenterVisitor createVisitor(final ImmutableList.Builder<StereoCenter> listBuilder) {
            return new StereoCenterVisitor() {
                @Override
                public void visitTH(TetrahedralStereoCenter tetrahedralStereoCenter) {
                    // Example: a center with value R is skipped here, while one with UNKNOWN or
                    // WIGGLY is added.
                    if (UNKNOWN_STEREO.contains(tetrahedralStereoCenter.getCIPValue())) {
                        listBuilder.add(tetrahedralStereoCenter);
                    }
                }

                @Override
                public void visitCT(CisTransStereoCenter cisTransStereoCenter) {
                    if (UNKNOWN_STEREO.contains(cisTransStereoCenter.getCIPValue())) {
                        listBuilder.add(cisTransStereoCenter);
                    }
                }

                @Override
                public void visitAx(final AxialStereoCenter axialStereoCenter) {
                    // Axial and atropisomeric centers get the same test here, unlike in the two
                    // protect filters, where they are always kept.
                    if (UNKNOWN_STEREO.contains(axialStereoCenter.getCIPValue())) {
                        listBuilder.add(axialStereoCenter);
                    }
                }

                @Override
                public void visitAt(final AtropStereoCenter atropStereoCenter) {
                    if (UNKNOWN_STEREO.contains(atropStereoCenter.getCIPValue())) {
                        listBuilder.add(atropStereoCenter);
                    }
                }
            };
        }
    }

    /**
     * Filters out stereo centers with some tetrahedral stereochemistry.
     */
    private static class ProtectKnownTetrahedralStereoFilter extends AbstractStereoFilter<StereoCenter> {

        @Override
        protected StereoCenterVisitor createVisitor(final ImmutableList.Builder<StereoCenter> listBuilder) {
            return new StereoCenterVisitor() {
                @Override
                public void visitTH(TetrahedralStereoCenter tetrahedralStereoCenter) {
                    // Example: with tetrahedral centers valued R and UNKNOWN plus one cis-trans
                    // center, the R center is dropped and two centers remain to be enumerated.
                    if (UNKNOWN_STEREO.contains(tetrahedralStereoCenter.getCIPValue())) {
                        listBuilder.add(tetrahedralStereoCenter);
                    }
                }

                @Override
                public void visitCT(CisTransStereoCenter cisTransStereoCenter) {
                    // Cis-trans centers pass whatever their value, so their configuration is
                    // enumerated even when it is already set.
                    listBuilder.add(cisTransStereoCenter);
                }

                @Override
                public void visitAx(final AxialStereoCenter axialStereoCenter) {
                    listBuilder.add(axialStereoCenter);
                }

                @Override
                public void visitAt(final AtropStereoCenter atropStereoCenter) {
                    listBuilder.add(atropStereoCenter);
                }
            };
        }
    }

    /**
     * Filters out stereo centers with some cis-trans stereochemistry.
     */
    private static class ProtectKnownCisTransStereoFilter extends AbstractStereoFilter<StereoCenter> {

        @Override
        protected StereoCenterVisitor createVisitor(final ImmutableList.Builder<StereoCenter> listBuilder) {
            return new StereoCenterVisitor() {
                @Override
                public void visitTH(TetrahedralStereoCenter tetrahedralStereoCenter) {
                    // Tetrahedral centers pass whatever their value; in this filter only cis-trans
                    // values are protected.
                    listBuilder.add(tetrahedralStereoCenter);
                }

                @Override
                public void visitCT(CisTransStereoCenter cisTransStereoCenter) {
                    // A cis-trans center is kept only if its value is UNKNOWN or WIGGLY of the
                    // cis-trans kind.
                    if (UNKNOWN_STEREO.contains(cisTransStereoCenter.getCIPValue())) {
                        listBuilder.add(cisTransStereoCenter);
                    }
                }

                @Override
                public void visitAx(final AxialStereoCenter axialStereoCenter) {
                    // Neither protect filter removes axial or atropisomeric centers.
                    listBuilder.add(axialStereoCenter);
                }

                @Override
                public void visitAt(final AtropStereoCenter atropStereoCenter) {
                    listBuilder.add(atropStereoCenter);
                }
            };
        }
    }
}
