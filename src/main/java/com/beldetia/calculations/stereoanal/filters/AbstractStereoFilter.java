/*
 * Selects a sublist of stereo centers by passing each one to a visitor that a subclass builds
 * around a shared list builder. filter creates a fresh builder, asks createVisitor for a visitor
 * bound to it, hands every input center to accept in list order, then builds the immutable result.
 * Which centers end up in the list is decided only by what the subclass's visitor adds.
 */
package com.beldetia.calculations.stereoanal.filters;

import beldetia.struc.CIPStereoDescriptorIface;

import com.beldetia.calculations.stereoanal.StereoConstants;
import com.beldetia.calculations.stereoanal.stereocenters.StereoCenter;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;

import java.util.EnumSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Beta
public abstract class AbstractStereoFilter<T extends StereoCenter> {

    private final static Log LOG = LogFactory.getLog(AbstractStereoFilter.class);

    /**
     * The four tetrahedral descriptor values R, r, S and s, held as one public set so a filter can
     * test membership with a single contains call.
     */
    public static final EnumSet<CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue> KNOWN_TETRAHEDRAL_STEREO =
            EnumSet.of(CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R,
                       CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r,
                       CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S,
                       CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s);

    /**
     * The AND and OR enhanced stereo types, grouped so one contains call matches either.
     */
    public static final EnumSet<StereoConstants.EnhancedStereoType> AND_OR = EnumSet.of(StereoConstants.EnhancedStereoType.AND,
                                                                                        StereoConstants.EnhancedStereoType.OR);

    /**
     * Must return a visitor that adds the centers it keeps to listBuilder; a new builder arrives
     * on every filter call, so a visitor should not be reused across calls.
     */
    protected abstract StereoCenterVisitor createVisitor(final ImmutableList.Builder<T> listBuilder);

    public List<T> filter(final List<StereoCenter> stereoCenters) {
        // Guarded so the message string is only concatenated when trace logging is enabled.
        if(LOG.isTraceEnabled()){
            LOG.trace("Filtering stereocenters. Filter type: " + this.getClass().getSimpleName());
        }
        ImmutableList.Builder<T> listBuilder = new ImmutableList.Builder<T>();
        // The builder exists before the visitor so the visitor can capture it; kept centers appear
        // in input order, and a center listed twice is added twice if the visitor keeps it.
        StereoCenterVisitor visitor = createVisitor(listBuilder);
        // An empty list yields an empty result; a null element throws NullPointerException at
        // accept.
        for (StereoCenter sc : stereoCenters) {
            sc.accept(visitor);
        }
        return listBuilder.build();
    }
}
