/*
 * Stores one atropisomeric stereocenter: its atom selection, its CIP value and an immutable copy
 * of its attached data. It converts between the CIP value and the older StereoValue.AtropStereo
 * enum, for the deprecated constructors and for getValue. Visitors reach it through accept, which
 * dispatches to visitAt.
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
 * Atropisomeric stereocenter with its CIP value and attached data.
 */
@Beta
public class AtropStereoCenter implements StereoCenter {

    private static final Log LOG = LogFactory.getLog(AtropStereoCenter.class);

    private final AtomSelection selection;
    private final CIPValue.AtropStereoIUPACValue value;
    private final List<AttachedData> attachedData;

    public AtropStereoCenter(AtomSelection selection, CIPValue.AtropStereoIUPACValue value, List<AttachedData> attachedData) {
        this.selection = selection;
        this.value = value;
      
        // Copying into an ImmutableList hides later changes to the caller's list; a null list or a
        // null element makes this throw NullPointerException.
        ImmutableList.Builder<AttachedData> builder = new ImmutableList.Builder<>();
        builder.addAll(attachedData);
        this.attachedData = builder.build();
        
        // toString reads selection and value, so this logging must stay after both are assigned;
        // the isDebugEnabled guard skips building the string when debug is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Constructs new instance: " + toString());
        }
    }

    public AtropStereoCenter(AtomSelection selection, CIPValue.AtropStereoIUPACValue value) {
        this(selection, value, ImmutableList.<AttachedData>of());
    }

    @Deprecated
    public AtropStereoCenter(AtomSelection selection, StereoValue.AtropStereo value, List<AttachedData> attachedData) {
        this(selection, toIUPAC(value), attachedData);
    }

    @Deprecated
    public AtropStereoCenter(AtomSelection selection, StereoValue.AtropStereo value) {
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

    @Deprecated
    @Override
    public StereoValue.AtropStereo getValue() {
        // Converts again on every call; the lowercase values m and p collapse into EVEN and ODD,
        // exactly like M and P.
        return fromIUPAC(value);
    }

    @Override
    public CIPValue.AtropStereoIUPACValue getCIPValue() {
        return value;
    }

    @Override
    public String toString() {
        // A selection [3] - [1, 4] with value M prints as the type constant followed by " [3] -
        // [1, 4] : M".
        return StereoConstants.Type.ATROP + " " + selection.toString() + " : " + value;
    }

    @Override
    public void accept(StereoCenterVisitor visitor) {
        visitor.visitAt(this);
    }

    private static CIPValue.AtropStereoIUPACValue toIUPAC(StereoValue.AtropStereo value) {
        // A null value throws NullPointerException at the switch; EVEN becomes M and ODD becomes
        // P.
        switch (value) {
            case EVEN: return CIPValue.AtropStereoIUPACValue.M;
            case ODD: return CIPValue.AtropStereoIUPACValue.P;
            case UNKNOWN: return CIPValue.AtropStereoIUPACValue.UNKNOWN;
            case WIGGLY: return CIPValue.AtropStereoIUPACValue.WIGGLY;
            default: throw new IllegalArgumentException();

        }
    }

    /**
     * This is not an exact inverse of toIUPAC: m goes to EVEN and then back to M, so the lowercase
     * form is lost on a round trip.
     */
    private static StereoValue.AtropStereo fromIUPAC(CIPValue.AtropStereoIUPACValue value) {
        switch (value) {
            case M: return StereoValue.AtropStereo.EVEN;
            case P: return StereoValue.AtropStereo.ODD;
            case m: return StereoValue.AtropStereo.EVEN;
            case p: return StereoValue.AtropStereo.ODD;
            case UNKNOWN: return StereoValue.AtropStereo.UNKNOWN;
            case WIGGLY: return StereoValue.AtropStereo.WIGGLY;
            default: throw new IllegalArgumentException();

        }
    }
}
