/*
 * Binds one EnhancedStereo to the tetrahedral centers it covers and prints them together as one
 * block of text.
 */
package com.beldetia.calculations.stereoanal.stereocenters;

import com.google.common.annotations.Beta;

import java.util.List;

/**
 * A group of {@link TetrahedralStereoCenter} stereocenters, with enhanced stereo specification, that belong together.
 */
@Beta
public class EnhancedStereoGroup {

    private final EnhancedStereo enhancedStereo;
    private final List<TetrahedralStereoCenter> stereoCenters;

    public EnhancedStereoGroup(EnhancedStereo enhancedStereo, List<TetrahedralStereoCenter> stereoCenters) {
        this.enhancedStereo = enhancedStereo;
        // The list is kept as passed, not copied, so later changes by the caller show through
        // getStereoCenters.
        this.stereoCenters = stereoCenters;
    }

    public EnhancedStereo getEnhancedStereo() {
        return enhancedStereo;
    }

    public List<TetrahedralStereoCenter> getStereoCenters() {
        return stereoCenters;
    }

    @Override
    public String toString() {
        // The output is the flag on its own line, then each center on its own line indented by
        // three spaces; an empty list gives just the flag and a newline.
        StringBuilder sb = new StringBuilder(enhancedStereo.flag());
        sb.append('\n');
        for (TetrahedralStereoCenter sc : stereoCenters) {
            sb.append("   ");
            sb.append(sc.toString());
            sb.append('\n');
        }
        return sb.toString();
    }
}
