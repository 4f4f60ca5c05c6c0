/*
 * Immutable-style holder for stereoisomer generation options, with all fields final. create()
 * supplies the defaults. Each set method builds a new instance with one field changed and leaves
 * the receiver as it was, so calls chain, for example
 * create().setMaxStereoisomerCount(10).setOutputIn3d(true).
 */
package com.beldetia.calculations.stereoisomers;

import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

import java.util.EnumSet;

@Beta
public class StereoisomerSettings {

    /**
     * Stereoisomer types.
     */
    public enum StereoisomerType { TETRAHEDRAL, CISTRANS };
    
    private final EnumSet<StereoisomerType> types;
    
    private final boolean protectTetrahedralStereo;
    private final boolean protectDoubleBondStereo;

    /**
     * Absent until setMaxStereoisomerCount is called.
     */
    private final Optional<Integer> maxStereoisomerCount;
    
    private final boolean verify3d;

    private final boolean in3d;
    
    private StereoisomerSettings(
            final EnumSet<StereoisomerType> types,
            final boolean protectTetrahedralStereo,
            final boolean protectDoubleBondStereo,
            final Optional<Integer> maxStereoisomerCount,
            final boolean verify3d,
            final boolean in3d) {
        this.types = types;
        this.protectTetrahedralStereo = protectTetrahedralStereo;
        this.protectDoubleBondStereo = protectDoubleBondStereo;
        this.maxStereoisomerCount = maxStereoisomerCount;
        this.verify3d = verify3d;
        this.in3d = in3d;
    }
    
    public static StereoisomerSettings create() {
        // Defaults are all types, no tetrahedral or double-bond protection, no maximum count, and
        // neither verify3d nor 3D output.
        return new StereoisomerSettings(EnumSet.allOf(StereoisomerType.class), false, false, Optional.<Integer>absent(), false, false);
    }
    
    public EnumSet<StereoisomerType> stereoisomerTypes() {
        return types;
    }
    
    public boolean protectTetrahedralStereo() {
        return protectTetrahedralStereo;
    }
    
    public boolean protectDoubleBondStereo() {
        return protectDoubleBondStereo;
    }
    
    public Optional<Integer> maxStereoisomerCount() {
        return maxStereoisomerCount;
    }
    
    public boolean verify3d() {
        return verify3d;
    }

    public boolean outputIn3d() {
        return in3d;
    }

    public StereoisomerSettings setStereoisomerType(EnumSet<StereoisomerType> types) {
        // The set is stored as given, without copying, so later changes the caller makes to it
        // show through.
        return new StereoisomerSettings(types, protectTetrahedralStereo, protectDoubleBondStereo, maxStereoisomerCount, verify3d, in3d);
    }

    public StereoisomerSettings setProtectTetrahedralStereo(boolean protectTetrahedralStereo) {
        return new StereoisomerSettings(types, protectTetrahedralStereo, protectDoubleBondStereo, maxStereoisomerCount, verify3d, in3d);
    }

    public StereoisomerSettings setProtectDoubleBondStereo(boolean protectDoubleBondStereo) {
        return new StereoisomerSettings(types, protectTetrahedralStereo, protectDoubleBondStereo, maxStereoisomerCount, verify3d, in3d);
    }

    public StereoisomerSettings setMaxStereoisomerCount(int maxStereoisomerCount) {
        // The int is boxed into Optional.of. Once set, no method here returns it to absent.
        return new StereoisomerSettings(types, protectTetrahedralStereo, protectDoubleBondStereo, Optional.of(maxStereoisomerCount), verify3d, in3d);
    }

    public StereoisomerSettings setVerify3d(boolean verify3d) {
        return new StereoisomerSettings(types, protectTetrahedralStereo, protectDoubleBondStereo, maxStereoisomerCount, verify3d, in3d);
    }

    public StereoisomerSettings setOutputIn3d(boolean outputIn3d) {
        // Turning 3D output on also turns verify3d on, while passing false keeps the current
        // verify3d: setVerify3d(true).setOutputIn3d(false) leaves verify3d true. Calling
        // setVerify3d(false) afterwards can switch verification off while output stays 3D, so call
        // order matters.
        return new StereoisomerSettings(types, protectTetrahedralStereo, protectDoubleBondStereo, maxStereoisomerCount, outputIn3d | verify3d, outputIn3d);
    }

    /**
     * Lists only the flags that are true. For create() this gives "Stereoisomer types:
     * [TETRAHEDRAL, CISTRANS], max stereoisomer count: Optional.absent()".
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Stereoisomer types: ").append(stereoisomerTypes()).append(", ");
        if (protectTetrahedralStereo()) {
            sb.append("protect tetrahedral, ");
        }
        if (protectDoubleBondStereo()) {
            sb.append("protect double bond, ");
        }
        if (verify3d()) {
            sb.append("verify3d, ");
        }
        if (outputIn3d()) {
            sb.append("outpuIn3d, ");
        }
        sb.append("max stereoisomer count: ").append(maxStereoisomerCount());
        return sb.toString();
    }
    
}
