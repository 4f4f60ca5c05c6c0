package com.beldetia.descriptors.common;

import com.beldetia.apidiscovery.annotations.Description;
import com.google.common.annotations.Beta;

/**
 * A descriptor type represents compound floating point vector.
 * 
 * 
 */
@Description(shortName = "Float vector", 
name = "Float vector metrics", 
description = "Metrics interpreted on verctors containing non-binary numbers (integers/floats/doubles).")
@Beta

public interface FloatVectorDescriptor extends Descriptor{
	
	/**
	 * Returns the fingerprint aka the vector of elements.
	 * @return The fingerprint to compare.
	 */
	float[] getFP();
	
	/**
	 * Returns the euclidean norm of the fingerprint.
	 * @return euclidean norm of the vector
	 */
	double getEuclideanNorm();
	
	/**
	 * Returns the manhattan norm of the fingerprint.
	 * @return manhattan norm of the vector
	 */
	double getManhattanNorm();
	
	/**
	 * Returns the maximum norm of the fingerprint.
	 * @return maximum norm of the vector
	 */
	double getMaximumNorm();
}
