/*
 * Shared stereo-analysis constants: enhanced-stereo group kinds, legacy per-kind value enums, and
 * the four descriptor kinds a calculator can be limited to.
 */
package com.beldetia.calculations.stereoanal;

import beldetia.calculator.Parameter;

import com.google.common.annotations.Beta;

@Beta
public interface StereoConstants {

	public enum EnhancedStereoType {ABS, AND, OR}

	@Deprecated
	public interface StereoValue {
		@Deprecated
		enum TetrahedralStereo implements StereoValue {ODD, EVEN, UNKNOWN, WIGGLY};
		@Deprecated
		enum CisTransStereo implements StereoValue {CIS, TRANS, UNKNOWN, WIGGLY}
		@Deprecated
		enum AxialStereo implements StereoValue {ODD, EVEN, UNKNOWN, WIGGLY};
		@Deprecated
		enum AtropStereo implements StereoValue {ODD, EVEN, UNKNOWN, WIGGLY};
	}

	/**
	 * Each kind carries a lowercase parameter name for selecting it; when no kind is chosen, the
	 * calculator reports all four.
	 */
	public enum Type {@Parameter(name = "tetrahedral") TETRAHEDRAL,
		@Parameter(name = "cistrans") CISTRANS,
		@Parameter(name = "axial") AXIAL,
		@Parameter(name = "atrop") ATROP};
}
