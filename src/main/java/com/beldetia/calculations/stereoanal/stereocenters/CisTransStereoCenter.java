/*
 * Stores one cis/trans double-bond stereocenter: its atom selection, its CIP value and an
 * immutable copy of its attached data. It maps between that CIP value and the older
 * StereoValue.CisTransStereo enum, which the deprecated constructors and getValue still use.
 * accept passes the instance to the visitor's visitCT.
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
 * Cis/trans (E/Z) stereocenter with its CIP value and attached data.
 */
@Beta
public class CisTransStereoCenter implements StereoCenter {

    private static final Log LOG = LogFactory.getLog(CisTransStereoCenter.class);

    private final AtomSelection selection;
    private final CIPValue.CisTransStereoIUPACValue value;
    private final List<AttachedData> attachedData;

    public CisTransStereoCenter(AtomSelection selection, CIPValue.CisTransStereoIUPACValue value, List<AttachedData> attachedData) {
        this.selection = selection;
        this.value = value;

        // Copying keeps this list apart from the caller's; a null list or a null element leads to
        // NullPointerException.
        ImmutableList.Builder<AttachedData> builder = new ImmutableList.Builder<>();
        builder.addAll(attachedData);
        this.attachedData = builder.build();

        // Logging calls toString, which needs selection and value, so it must run after they are
        // set; the guard prevents string work when debug is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Constructs new instance: " + toString());
        }
    }

    public CisTransStereoCenter(AtomSelection selection, CIPValue.CisTransStereoIUPACValue value) {
        this(selection, value, ImmutableList.<AttachedData>of());
    }

    @Deprecated
    public CisTransStereoCenter(AtomSelection selection, StereoValue.CisTransStereo value, List<AttachedData> attachedData) {
        this(selection, toIUPAC(value), attachedData);
    }

    @Deprecated
    public CisTransStereoCenter(AtomSelection selection, StereoValue.CisTransStereo value) {
        this(selection, toIUPAC(value), ImmutableList.<AttachedData>of());
    }

    @Override
    public AtomSelection getSelection() {
        return selection;
    }

    @Deprecated
    @Override
    public StereoValue.CisTransStereo getValue() {
        // seqCis and seqTrans both come back as UNKNOWN, so this deprecated view cannot tell them
        // apart from a truly unknown value.
        return fromIUPAC(value);
    }

    @Override
    public CIPValue.CisTransStereoIUPACValue getCIPValue() {
        return value;
    }

    @Override
    public List<AttachedData> getAttachedData() {
        return attachedData;
    }

    @Override
    public String toString() {
        // Selection [4] - [1, 6] with value E prints as the type constant followed by " [4] - [1,
        // 6] : E".
        return StereoConstants.Type.CISTRANS + " " + selection.toString() + " : " + value;
    }

    @Override
    public void accept(StereoCenterVisitor visitor) {
        visitor.visitCT(this);
    }

    private static CIPValue.CisTransStereoIUPACValue toIUPAC(StereoValue.CisTransStereo value) {
        // CIS maps to Z and TRANS maps to E; a null value throws NullPointerException at the
        // switch.
        switch (value) {
            case CIS: return CIPValue.CisTransStereoIUPACValue.Z;
            case TRANS: return CIPValue.CisTransStereoIUPACValue.E;
            case UNKNOWN: return CIPValue.CisTransStereoIUPACValue.UNKNOWN;
            case WIGGLY: return CIPValue.CisTransStereoIUPACValue.WIGGLY;
            default: throw new IllegalArgumentException();

        }
    }

    /**
     * The mapping loses information: seqCis or seqTrans become UNKNOWN, which toIUPAC then turns
     * into the UNKNOWN CIP value.
     */
    private static StereoValue.CisTransStereo fromIUPAC(CIPValue.CisTransStereoIUPACValue value) {
        switch (value) {
            case Z: return StereoValue.CisTransStereo.CIS;
            case E: return StereoValue.CisTransStereo.TRANS;
            case seqCis: return StereoValue.CisTransStereo.UNKNOWN;
            case seqTrans: return StereoValue.CisTransStereo.UNKNOWN;
            case UNKNOWN: return StereoValue.CisTransStereo.UNKNOWN;
            case WIGGLY: return StereoValue.CisTransStereo.WIGGLY;
            default: throw new IllegalArgumentException();

        }
    }
}
