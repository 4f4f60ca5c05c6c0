/*
 * Holds an immutable configuration for numeric vectors supplied from outside: dimensionality, the
 * representation of the coordinates, the lower and upper bounds used by the fixed-point
 * representations, and an optional sparse compression. The nested Builder starts from defaults or
 * from an existing instance, checks each setter argument on its own, and leaves the cross-field
 * rule that the upper bound exceed the lower bound to build(). getDescriptorGenerator looks up a
 * ConstructFvGenerator service at run time and passes this object to it.
 */
package com.beldetia.descriptors.vectors.floats;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.io.Serializable;

@Description(shortName = "FV",
        name = "Custom (external) float vector descriptor (FV)",
        description = "Descriptor based on vectors containing numeric values from external data. "
        + "Contents can be imported from external sources and compared like other "
        + "float vector based descriptors. Descriptor generation for chemical "
        + "structures is not supported."
)
@BuilderClass(builderClass = FvParameters.Builder.class)
@Beta
public final class FvParameters implements DescriptorParameters, Serializable {

	private static final long serialVersionUID = 0;

	/**
	 * Any positive length is allowed by Builder.length; unlike the binary parameters there is no
	 * multiple-of-64 rule.
	 */
	public static final int DEFAULT_LENGTH = 1;

	public static enum NumericRepresentation {
		FLOAT, SCALED_SHORT, SCALED_BYTE
	}

	public static enum SparseCompression {
		NONE, ZRLL_BYTES
	}

	public static final NumericRepresentation DEFAULT_NUMERIC_REPRESENTATION = NumericRepresentation.FLOAT;
	/**
	 * The defaults 0 and 1 satisfy build()'s check that scaledMax is strictly greater than
	 * scaledMin, so an untouched builder always builds.
	 */
	public static final double DEFAULT_SCALED_MIN = 0;
	public static final double DEFAULT_SCALED_MAX = 1;
	public static final SparseCompression DEFAULT_SPARSE_COMPRESSION = SparseCompression.NONE;

	private final int length;
	private final NumericRepresentation numericRepresentation;
	private final double scaledMin;
	private final double scaledMax;
	private final SparseCompression sparseCompression;

	/**
	 * Takes the builder's values as they are; the bound ordering is checked in Builder.build(),
	 * not here.
	 */
	public FvParameters(Builder builder) {
		this.length = builder.length;
		this.numericRepresentation = builder.numericRepresentation;
		this.sparseCompression = builder.sparseCompression;
		this.scaledMax = builder.scaledMax;
		this.scaledMin = builder.scaledMin;
	}

	public FvParameters() {
		this(new Builder());
	}

	@Override
	public FvGenerator getDescriptorGenerator() {
		ConstructFvGenerator c = ServiceUtil.loadService(ConstructFvGenerator.class, true);
		return c.constructFvGenerator(this);
	}

	@Override
	public String toString() {
		return "length: " + length
			+ " numeric representation: " + numericRepresentation
			+ " sparse compression: " + sparseCompression
			+ " scaled min " + scaledMin
			+ " scaled max: " + scaledMax;
	}

	public static Builder createNewBuilder() {
		return new Builder();
	}

	public int getLength() {
		return length;
	}

	public NumericRepresentation getNumericRepresentation() {
		return numericRepresentation;
	}

	public SparseCompression getSparseCompression() {
		return sparseCompression;
	}

	public double getScaledMax() {
		return scaledMax;
	}

	public double getScaledMin() {
		return scaledMin;
	}

	public static class Builder implements ParameterBuilder<FvParameters> {
		@Parameter(order = 1)
		@Description(shortName = "Length",
			name = "Vector length",
			description = "The number ot floats in the representation; the dimensionality of the vector."
		)
		private int length;

		@Parameter(order = 2)
		@Description(shortName = "NumericRepresentation",
			name = "Numeric representation of vector coordinates",
			description = "Numeric representation of the vectors. When the representation is backed by fixed point numbers bounds are need to be set."
		)
		private NumericRepresentation numericRepresentation;

		@Parameter(order = 3)
		@Description(shortName = "ScaledMin",
			name = "Lower bound of values for fixed point representations",
			description = "Required when underlying numeric representation is fixed point backed."
		)
		private double scaledMin;

		@Parameter(order = 4)
		@Description(shortName = "ScaledMax",
			name = "Upper bound of values for fixed point representations",
			description = "Required when underlying numeric representation is fixed point backed."
		)
		private double scaledMax;

		@Parameter(order = 5)
		@Description(shortName = "SparseCompression",
			name = "Optimization for sparse vectors",
			description = "Required when "
		)
		private SparseCompression sparseCompression;

		public Builder() {
			this.length = DEFAULT_LENGTH;
			this.numericRepresentation = DEFAULT_NUMERIC_REPRESENTATION;
			this.sparseCompression = DEFAULT_SPARSE_COMPRESSION;
			this.scaledMin = DEFAULT_SCALED_MIN;
			this.scaledMax = DEFAULT_SCALED_MAX;
		}

        /**
         * Starts from an existing instance so a caller can change selected values and build a
         * variant.
         */
        public Builder(FvParameters parameters) {
			this.length = parameters.getLength();
			this.numericRepresentation = parameters.getNumericRepresentation() ;
			this.sparseCompression = parameters.getSparseCompression();
			this.scaledMin = parameters.getScaledMin();
			this.scaledMax = parameters.getScaledMax();
		}

		/**
		 * Zero and negative lengths are rejected before the field is changed, so a failed call
		 * leaves the previous length.
		 */
		public Builder length(int length) {
			if (length <= 0) {
				throw new IllegalArgumentException("Length should be positive: " + length);
			}
			this.length = length;
			return this;
		}

		public Builder numericRepresentation(NumericRepresentation numericRepresentation) {
			// Null is rejected by checkNotNull with a NullPointerException; sparseCompression
			// below behaves the same way.
			Preconditions.checkNotNull(numericRepresentation);
			this.numericRepresentation = numericRepresentation;
			return this;
		}

		public Builder sparseCompression(SparseCompression sparseCompression) {
			Preconditions.checkNotNull(sparseCompression);
			this.sparseCompression = sparseCompression;
			return this;
		}

		/**
		 * Only NaN and the two infinities are rejected; ordering against scaledMax is deferred to
		 * build(), so the two bounds may be set in any order. Example: moving from the default
		 * range 0..1 to 10..20 by calling scaledMin(10) first passes through 10..1, which is fine
		 * until build().
		 */
		public Builder scaledMin(double scaledMin) {
			if (Double.isInfinite(scaledMin) || Double.isNaN(scaledMin)) {
				throw new IllegalArgumentException("Illegal ScaledMin " + scaledMin);
			}
			this.scaledMin = scaledMin;
			return this;
		}

		public Builder scaledMax(double scaledMax) {
			if (Double.isInfinite(scaledMax) || Double.isNaN(scaledMax)) {
				throw new IllegalArgumentException("Illegal ScaledMax " + scaledMax);
			}
			this.scaledMax = scaledMax;
			return this;
		}

		@Override
		public FvParameters build() {
			// Uses <= so equal bounds are rejected too: scaledMin(2).scaledMax(2) fails here with
			// IllegalStateException, while 2 and 2.5 pass. The bounds are checked even when the
			// representation is FLOAT, for which they are described as not required.
			if (scaledMax <= scaledMin) {
				throw new IllegalStateException("ScaledMax " + scaledMax
					+ " must be greater than ScaledMin " + scaledMin);
			}
			return new FvParameters(this);
		}
	}

	protected static interface ConstructFvGenerator {
		FvGenerator constructFvGenerator(FvParameters parameters);
	}
}
