/*
 * Holds an immutable configuration for binary vector fingerprints whose contents come from
 * outside: a bit length, a text format for parsing and printing, and an endianness. Values are
 * collected in the nested Builder, which starts either from the class defaults or from an existing
 * instance, checks each setter argument, and hands itself to the constructor in build().
 * getDescriptorGenerator then looks up a ConstructBvGenerator service and passes this object to
 * it, so the generator is chosen at run time rather than by this class.
 */
package com.beldetia.descriptors.vectors.binary;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.BinaryVectors;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.annotations.Beta;
import com.google.common.base.Preconditions;

import java.io.Serializable;

@Description(shortName = "BV",
        name = "Custom (external) binary vector fingerprint (BV)",
        description = "Binary vector (bit string) based fingerprint containing external data. "
        + "Contents can be imported from external sources and compared like other "
        + "binary vector based descriptors. Fingerprint generation for chemical "
        + "structures is not supported."
)
@BuilderClass(builderClass = BvParameters.Builder.class)
@Beta
public final class BvParameters implements DescriptorParameters, Serializable {

	private static final long serialVersionUID = 0;
	
	/**
	 * 1024 bits is 16 blocks of 64, so the default satisfies the multiple-of-64 rule that
	 * Builder.length enforces.
	 */
	public static final int DEFAULT_LENGTH = 1024; 

	public static enum StringFormat {
		STRICT_BINARY_STRING, PACKED_INT_TABSEP, PACKED_LONG_TABSEP
	}

	public static final StringFormat DEFAULT_STRING_FORMAT = StringFormat.STRICT_BINARY_STRING;
	public static final BinaryVectors.Endianness DEFAULT_ENDIANNESS = BinaryVectors.Endianness.BIG_ENDIAN;

	private final int length;
	private final StringFormat stringFormat;
	private final BinaryVectors.Endianness endianness;

	/**
	 * Copies the builder's current values as they are; all checking happens in the builder's
	 * setters, not here.
	 */
	public BvParameters(Builder builder) {
		this.length = builder.length;
		this.stringFormat = builder.stringFormat;
		this.endianness = builder.endianness;
	}

	public BvParameters() {
		this(new Builder());
	}

	@Override
	public BvGenerator getDescriptorGenerator() {
		ConstructBvGenerator c = ServiceUtil.loadService(ConstructBvGenerator.class, true);
		return c.constructBvGenerator(this);
	}

	@Override
	public String toString() {
		return "length: " + length + " bits,"
			+ " string format: " + stringFormat + ","
			+ " endianness " + endianness;
	}

	public static Builder createNewBuilder() {
		return new Builder();
	}

	public int getLength() {
		return length;
	}

	public StringFormat getStringFormat() {
		return stringFormat;
	}

	public BinaryVectors.Endianness getEndianness() {
		return endianness;
	}

	public static class Builder implements ParameterBuilder<BvParameters> {
		@Parameter(order = 1)
		@Description(shortName = "Length",
			name = "Fingerprint length",
			description = "The number ot bits used in the bit string representation (multiply of 64)."
		)
		private int length;

		private StringFormat stringFormat;
		private BinaryVectors.Endianness endianness;

		public Builder() {
			this.length = DEFAULT_LENGTH;
			this.stringFormat = DEFAULT_STRING_FORMAT;
			this.endianness = DEFAULT_ENDIANNESS;
		}

        public Builder(BvParameters parameters) {
			this.length = parameters.getLength();
			this.stringFormat = parameters.getStringFormat();
			this.endianness = parameters.getEndianness();
		}

		/**
		 * The positivity test must run first: -64 % 64 is 0 in Java, so a negative multiple of 64
		 * would otherwise pass the second test. Example: 1024 is accepted, 100 fails because 100 %
		 * 64 is 36, and 0 fails as non-positive.
		 */
		public Builder length(int length) {
			if (length <= 0) {
				throw new IllegalArgumentException("Length should be positive: " + length);
			}
					if ((length % 64) != 0) {
				throw new IllegalArgumentException("Length should be multiple of 64: " + length);
			}
			this.length = length;
			return this;
		}

		public Builder stringFormat(StringFormat stringFormat) {
			// Preconditions.checkNotNull throws NullPointerException on null, leaving the previous
			// format in place; endianness below is handled the same way.
			Preconditions.checkNotNull(stringFormat);
			this.stringFormat = stringFormat;
			return this;
		}

		public Builder endianness(BinaryVectors.Endianness endianness) {
			Preconditions.checkNotNull(endianness);
			this.endianness = endianness;
			return this;
		}
		
		@Override
		public BvParameters build() {
			return new BvParameters(this);
		}
	}

	protected static interface ConstructBvGenerator {
		BvGenerator constructBvGenerator(BvParameters parameters);
	}

}
