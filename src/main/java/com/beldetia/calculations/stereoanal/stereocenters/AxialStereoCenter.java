/*
 * Stores one axial stereocenter: its atom selection, its CIP value and an immutable copy of its
 * attached data. It translates between that CIP value and the older StereoValue.AxialStereo enum
 * used by the deprecated constructors and getValue. accept hands the instance to the visitor's
 * visitAx.
 */
package com.beldetia.calculations.stereoanal.stereocenters;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

import com.beldetia.calculations.stereoanal.StereoConstants;
import com.beldetia.calculations.stereoanal.StereoConstants.StereoValue;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Axial stereocenter with its CIP value and attached data.
 */
@Beta
public class AxialStereoCenter implements StereoCenter {

    private static final Log LOG = LogFactory.getLog(AxialStereoCenter.class);

    private final AtomSelection selection;
    private final CIPValue.AxialStereoIUPACValue value;
    private final List<AttachedData> attachedData;

    public AxialStereoCenter(AtomSelection selection, CIPValue.AxialStereoIUPACValue value, List<AttachedData> attachedData) {
        this.selection = selection;
        this.value = value;

        // The ImmutableList copy is independent of the caller's list; a null list or a null
        // element in it throws NullPointerException here.
        ImmutableList.Builder<AttachedData> builder = new ImmutableList.Builder<>();
        builder.addAll(attachedData);
        this.attachedData = builder.build();

        // This must follow the field assignments, since toString uses selection and value; the
        // level check avoids string building when debug is disabled.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Constructs new instance: " + toString());
        }
    }

    public AxialStereoCenter(AtomSelection selection, CIPValue.AxialStereoIUPACValue value) {
        this(selection, value, ImmutableList.<AttachedData>of());
    }

    @Deprecated
    public AxialStereoCenter(AtomSelection selection, StereoValue.AxialStereo value, List<AttachedData> attachedData) {
        this(selection, toIUPAC(value), attachedData);
    }

    @Deprecated
    public AxialStereoCenter(AtomSelection selection, StereoValue.AxialStereo value) {
        this(selection, toIUPAC(value), ImmutableList.<AttachedData>of());
    }

    @Override
    public AtomSelection getSelection() {
        return selection;
    }

    @Override
    public List<AttachedData> getAttachedData() {
        return attachedData;
    }

    @Override
    public CIPValue.AxialStereoIUPACValue getCIPValue() {
        return value;
    }

    @Deprecated
    @Override
    public StereoValue.AxialStereo getValue() {
        // Recomputed on each call; m and p are reported as EVEN and ODD, the same as M and P.
        return fromIUPAC(value);
    }

    @Override
    public String toString() {
        // With selection [2] - [0, 5] and value P, the output is the type constant followed by "
        // [2] - [0, 5] : P".
        return StereoConstants.Type.AXIAL + " " + selection.toString() + " : " + value;
    }

    @Override
    public void accept(StereoCenterVisitor visitor) {
        visitor.visitAx(this);
    }

    private static CIPValue.AxialStereoIUPACValue toIUPAC(StereoValue.AxialStereo value) {
        // Switching on a null value throws NullPointerException; EVEN maps to M and ODD maps to P.
        switch (value) {
            case EVEN: return CIPValue.AxialStereoIUPACValue.M;
            case ODD: return CIPValue.AxialStereoIUPACValue.P;
            case UNKNOWN: return CIPValue.AxialStereoIUPACValue.UNKNOWN;
            case WIGGLY: return CIPValue.AxialStereoIUPACValue.WIGGLY;
            default: throw new IllegalArgumentException();

        }
    }

    /**
     * Both cases of each letter map to the same old value, so converting m back through toIUPAC
     * yields M rather than m.
     */
    private static StereoValue.AxialStereo fromIUPAC(CIPValue.AxialStereoIUPACValue value) {
        switch (value) {
            case M: return StereoValue.AxialStereo.EVEN;
            case P: return StereoValue.AxialStereo.ODD;
            case m: return StereoValue.AxialStereo.EVEN;
            case p: return StereoValue.AxialStereo.ODD;
            case UNKNOWN: return StereoValue.AxialStereo.UNKNOWN;
            case WIGGLY: return StereoValue.AxialStereo.WIGGLY;
            default: throw new IllegalArgumentException();

        }
    }
}
