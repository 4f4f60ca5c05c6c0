package com.beldetia.calculations.stereoanal.stereocenters;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;

import com.beldetia.calculations.stereoanal.StereoConstants;
import com.beldetia.calculations.stereoanal.StereoConstants.StereoValue;
import com.beldetia.calculations.stereoanal.filters.StereoCenterVisitor;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A tetrahedral stereocenter. An example is carbon with four different ligands around.
 */
@Beta
public class TetrahedralStereoCenter implements StereoCenter {
    private static final Log LOG = LogFactory.getLog(TetrahedralStereoCenter.class);

    private final AtomSelection selection;
    private final TetrahedralStereoIUPACValue value;
    private final Optional<EnhancedStereo> enhancedStereo;
    private final List<AttachedData> attachedData;

    /**
     *
     * @param selection atoms / bonds representing the defining part of the stereocenter
     * @param value the type of tetrahedral stereochemistry
     * @param enhancedStereo the enhanced stereo information associated with the stereocenter
     * @param attachedData list of additional information associated with the stereocenter
     */
    public TetrahedralStereoCenter(
            AtomSelection selection,
            TetrahedralStereoIUPACValue value,
            Optional<EnhancedStereo> enhancedStereo,
            List<AttachedData> attachedData) {
        this.selection = selection;
        this.value = value;
        this.enhancedStereo = enhancedStereo;

        // The list is copied into an immutable one, so later changes to the caller's list do not
        // reach this instance and getAttachedData cannot be modified; a null list fails here.
        final ImmutableList.Builder<AttachedData> builder = new ImmutableList.Builder<>();
        builder.addAll(attachedData);
        this.attachedData = builder.build();

        // The guard keeps toString from building a string when debug logging is off; toString
        // reads every field, so this must stay after all fields are set.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Constructs new instance: " + toString());
        }
    }

    public TetrahedralStereoCenter(
            AtomSelection selection,
            TetrahedralStereoIUPACValue value,
            EnhancedStereo enhancedStereo,
            List<AttachedData> attachedData) {
        // Optional.of rejects null, so callers without enhanced stereo must use the constructors
        // that pass absent.
        this(selection, value, Optional.of(enhancedStereo), attachedData);
    }

    public TetrahedralStereoCenter(
            AtomSelection selection,
            TetrahedralStereoIUPACValue value,
            EnhancedStereo enhancedStereo) {
        this(selection, value, Optional.of(enhancedStereo), ImmutableList.<AttachedData>of());
    }

    public TetrahedralStereoCenter(
            AtomSelection selection,
            TetrahedralStereoIUPACValue value) {
        this(selection, value, Optional.<EnhancedStereo>absent(), ImmutableList.<AttachedData>of());
    }

    /**
     * @deprecated if you want to use only R / S values then please use the new constructors.
     * @see TetrahedralStereoCenter#TetrahedralStereoCenter(
     *      com.beldetia.calculations.stereoanal.stereocenters.AtomSelection,
     *      beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue,
     *      com.google.common.base.Optional,
     *      java.util.List)
     */
    @Deprecated
    public TetrahedralStereoCenter(
            AtomSelection selection,
            StereoValue.TetrahedralStereo value,
            Optional<EnhancedStereo> enhancedStereo,
            List<AttachedData> attachedData) {
        // Legacy parity values are converted once here, so only the IUPAC value is stored and
        // getValue converts it back on each call.
        this(selection, toIUPAC(value), enhancedStereo, attachedData);
    }

    /**
     * @deprecated if you want to use only R / S values then please use the new constructors.
     * @see TetrahedralStereoCenter#TetrahedralStereoCenter(
     *      com.beldetia.calculations.stereoanal.stereocenters.AtomSelection,
     *      beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue,
     *      com.beldetia.calculations.stereoanal.stereocenters.EnhancedStereo,
     *      java.util.List)
     */
    @Deprecated
    public TetrahedralStereoCenter(
            AtomSelection selection,
            StereoValue.TetrahedralStereo value,
            EnhancedStereo enhancedStereo,
            List<AttachedData> attachedData) {
        this(selection, toIUPAC(value), Optional.of(enhancedStereo), attachedData);
    }

    /**
     * @deprecated if you want to use only R / S values then please use the new constructors.
     * @see TetrahedralStereoCenter#TetrahedralStereoCenter(
     *      com.beldetia.calculations.stereoanal.stereocenters.AtomSelection,
     *      beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue,
     *      com.beldetia.calculations.stereoanal.stereocenters.EnhancedStereo)
     */
    @Deprecated
    public TetrahedralStereoCenter(
            AtomSelection selection,
            StereoValue.TetrahedralStereo value,
            EnhancedStereo enhancedStereo) {
        this(selection, toIUPAC(value), Optional.of(enhancedStereo), ImmutableList.<AttachedData>of());
    }

    /**
     * @deprecated if you want to use only R / S values then please use the new constructors.
     * @see TetrahedralStereoCenter#TetrahedralStereoCenter(
     *      com.beldetia.calculations.stereoanal.stereocenters.AtomSelection,
     *      beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue)
     */
    @Deprecated
    public TetrahedralStereoCenter(
            AtomSelection selection,
            StereoValue.TetrahedralStereo value) {
        this(selection, toIUPAC(value), Optional.<EnhancedStereo>absent(), ImmutableList.<AttachedData>of());
    }

    @Override
    public AtomSelection getSelection() {
        return selection;
    }

    @Override
    public List<AttachedData> getAttachedData() {
        return attachedData;
    }

    /**
     * @deprecated if you want to use only R / S values then please use the new methods.
     * @see TetrahedralStereoCenter#getCIPValue()
     */
    @Deprecated
    @Override
    public StereoValue.TetrahedralStereo getValue() {
        // The round trip is lossy: r and s come back as ODD and EVEN just like R and S, so the
        // legacy value cannot tell them apart.
        return fromIUPAC(value);
    }

    @Override
    public TetrahedralStereoIUPACValue getCIPValue() {
        return value;
    }

    public Optional<EnhancedStereo> getEnhancedStereo() {
        return enhancedStereo;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(StereoConstants.Type.TETRAHEDRAL);
        sb.append(' ');
        sb.append(selection.toString());
        sb.append(" : ");
        sb.append(value);
        // The enhanced stereo flag is shown only when present, for example "TETRAHEDRAL sel : R
        // (flag)".
        if (enhancedStereo.isPresent()) {
            sb.append(" (");
            sb.append(enhancedStereo.get().flag());
            sb.append(')');
        }
        return sb.toString();
    }

    @Override
    public void accept(final StereoCenterVisitor visitor) {
        // Double dispatch: each center type calls its own visitor method, which is how the filters
        // tell the types apart.
        visitor.visitTH(this);
    }

    /**
     * Converts a legacy parity value to its IUPAC counterpart.
     */
    private static TetrahedralStereoIUPACValue toIUPAC(StereoValue.TetrahedralStereo value) {
        // EVEN maps to S and ODD to R; any other legacy constant throws, so a new constant needs a
        // case here.
        switch (value) {
            case EVEN:
                return TetrahedralStereoIUPACValue.S;
            case ODD:
                return TetrahedralStereoIUPACValue.R;
            case UNKNOWN:
                return TetrahedralStereoIUPACValue.UNKNOWN;
            case WIGGLY:
                return TetrahedralStereoIUPACValue.WIGGLY;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Converts an IUPAC value to its legacy parity counterpart.
     */
    private static StereoValue.TetrahedralStereo fromIUPAC(TetrahedralStereoIUPACValue value) {
        // Both R and r map to ODD and both S and s to EVEN; any value without a case throws.
        switch (value) {
            case S:
                return StereoValue.TetrahedralStereo.EVEN;
            case R:
                return StereoValue.TetrahedralStereo.ODD;
            case s:
                return StereoValue.TetrahedralStereo.EVEN;
            case r:
                return StereoValue.TetrahedralStereo.ODD;
            case UNKNOWN:
                return StereoValue.TetrahedralStereo.UNKNOWN;
            case WIGGLY:
                return StereoValue.TetrahedralStereo.WIGGLY;
            default:
                throw new IllegalArgumentException();
        }
    }
}
