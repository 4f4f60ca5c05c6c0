/*
 * Serves as the generator for externally supplied float vectors whose coordinates may be stored in
 * scaled fixed-point form: it cannot derive vectors from molecules, but converts existing vectors
 * to and from strings and byte arrays, builds comparators, and translates between float values and
 * the scaled byte or short domain. Construction from floats or bytes goes through the injected
 * ScaledFvDescriptorFactory, which receives this generator, while every numeric conversion is
 * delegated to the injected LinearScaler. Methods that accept a descriptor first pass it through
 * Guarded.EnsureThat.compatible against this generator.
 */
package com.beldetia.descriptors.vectors.floats;

import beldetia.struc.Molecule;

import com.beldetia.apidiscovery.linenote.Linenote;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.comparison.FloatVectorComparisonContextFactory;
import com.beldetia.descriptors.common.realvector.LinearScaler;
import com.beldetia.descriptors.common.realvector.ScaledFvDescriptor;
import com.beldetia.descriptors.common.realvector.ScaledFvDescriptorFactory;
import com.beldetia.descriptors.common.realvector.ScaledFvDescriptorGenerator;
import com.beldetia.descriptors.common.realvector.Util;
import com.beldetia.descriptors.metrics.FloatVectorMetricFactory;
import com.beldetia.descriptors.metrics.FloatVectorMetrics;
import com.beldetia.descriptors.metrics.TverskyParameters;

class ScaledFvGeneratorImpl implements ScaledFvDescriptorGenerator, FvGenerator {

	private static final long serialVersionUID = 0;

	private final FvParameters parameters;
	private final LinearScaler scaler;
	private final ScaledFvDescriptorFactory factory;

	ScaledFvGeneratorImpl(FvParameters parameters, ScaledFvDescriptorFactory factory, LinearScaler scaler) {
		this.parameters = parameters;
		this.factory = factory;
		this.scaler = scaler;
	}

	@Override
	public FloatVectorDescriptor generateDescriptor(Molecule mol) {
		// Always throws, whatever the molecule; vectors of this kind only enter through
		// fromFloats, fromString or fromByteArray.
		throw new UnsupportedOperationException("Descriptor generation is not supported.");
	}

	@Override
	public FloatVectorDescriptor getBareDescriptor(FloatVectorDescriptor descriptor) {
		// After the compatibility check the same descriptor object is returned unchanged.
		Guarded.EnsureThat.compatible(this, "Descriptor", descriptor);
		return descriptor;
	}

	@Override
	public byte[] toByteArray(FloatVectorDescriptor desc) {
		Guarded.EnsureThat.compatible(this, "Descriptor", desc);
		// The cast is reached only after the compatibility check and requires the descriptor to be
		// a ScaledFvDescriptor; any other FloatVectorDescriptor implementation would throw
		// ClassCastException here.
		ScaledFvDescriptor descImpl = (ScaledFvDescriptor) desc;
		return descImpl.toByteArray();
	}

	@Override
	public String toString(FloatVectorDescriptor desc) {
		Guarded.EnsureThat.compatible(this, "Descriptor", desc);
		return Util.floatsToDecimalString(desc.getFP());
	}

	@Override
	public FloatVectorDescriptor fromString(String desc) {
		// The configured length is handed to the parser, whereas fromFloats checks the length
		// itself before calling the factory.
		float[] fp = Util.parseStringToFloats(desc, parameters.getLength());
		return factory.fromFloats(fp, this);
	}

	@Override
	public FloatVectorDescriptor fromByteArray(byte[] desc) {
		return factory.fromBytes(desc, this);
	}

	@Override
	public DescriptorComparator<FloatVectorDescriptor> getDefaultComparator() {
		return defaultComparison();
	}

	@Override
	public DescriptorParameters getParameters() {
		return parameters;
	}

	@Override
	public FloatVectorDescriptor fromFloats(float[] floats) {
		// Example: with a length of 3, a 4-element array throws IllegalArgumentException here
		// before the factory is called.
		if (floats.length != parameters.getLength()) {
			throw new IllegalArgumentException("Vector length mismatch. Expected "
					+ parameters.getLength() + ", got " + floats.length);
		}
		return factory.fromFloats(floats, this);
	}

	@Override
	public Object getGuardObject() {
		// Returns the generator itself, so the guard objects of two generators are equal under ==
		// only when they are the same instance.
		return this;
	}

	@Override
	public String toString() {
		return "Custom float vector descriptor generator ("
			+ parameters.toString()
			+ ", scaler: " + scaler
			+ ", factory: " + factory
			+ ")";
	}

	@Override
	public float byteToFloat(byte b) {
		// Each scalar and array conversion below forwards to the LinearScaler given at
		// construction; the generator adds no checks of its own.
		return scaler.byteToFloat(b);
	}

	@Override
	public float[] bytesToFloats(byte[] b) {
		return scaler.bytesToFloats(b);
	}

	@Override
	public float shortToFloat(short s) {
		return scaler.shortToFloat(s);
	}

	@Override
	public float[] shortsToFloats(short[] s) {
		return scaler.shortsToFloats(s);
	}

	@Override
	public byte floatToByte(float f) {
		return scaler.floatToByte(f);
	}

	@Override
	public byte[] floatsToBytes(float[] f) {
		return scaler.floatsToBytes(f);
	}

	@Override
	public short floatToShort(float f) {
		return scaler.floatToShort(f);
	}

	@Override
	public short[] floatsToShorts(float[] f) {
		return scaler.floatsToShorts(f);
	}

	@Override
	public double byteDiffSumToDouble(long diffSum) {
		// Turns a summed byte-domain difference, held in a long, back to the float domain via the
		// scaler; the short and squared variants below follow the same pattern.
		return scaler.byteDiffSumToDouble(diffSum);
	}

	@Override
	public double byteSqrDiffSumToDouble(long diffSqrSum) {
		return scaler.byteSqrDiffSumToDouble(diffSqrSum);
	}

	@Override
	public double shortDiffSumToDouble(long diffSum) {
		return scaler.shortDiffSumToDouble(diffSum);
	}

	@Override
	public double shortSqrDiffSumToDouble(long diffSqrSum) {
		return scaler.shortSqrDiffSumToDouble(diffSqrSum);
	}

	@Override
	public double byteDomainToDouble(double b) {
		return scaler.byteDomainToDouble(b);
	}

	@Override
	public double shortDomainToDouble(double s) {
		return scaler.shortDomainToDouble(s);
	}

	@Override
	public FloatVectorComparisonContextFactory comparisonContextFactory() {
		// The factory is asked on each call, so every comparator method below builds its context
		// through it, passing this generator.
		return factory.comparisonContextFactory(this);
	}

	@Override
	public DescriptorComparator<FloatVectorDescriptor> defaultComparison() {
		return comparisonContextFactory().defaultComparison().descriptorComparator();
	}

	@Override
	public DescriptorComparator<FloatVectorDescriptor> forFloatMetrics(FloatVectorMetrics metric) {
		return comparisonContextFactory().forFloatMetrics(metric).descriptorComparator();
	}

	@Override
	public DescriptorComparator<FloatVectorDescriptor> forTversky(TverskyParameters tverskyParamaters) {
		return comparisonContextFactory().forTversky(tverskyParamaters).descriptorComparator();
	}

	@Override
	public DescriptorComparator<FloatVectorDescriptor> forTverskyCoefficients(double coeffQuery, double coeffTarget) {
		return comparisonContextFactory().forTverskyCoefficients(coeffQuery, coeffTarget).descriptorComparator();
	}

	@Deprecated
	@Override
	public DescriptorComparator<FloatVectorDescriptor> getFloatMetricsComparator(FloatVectorMetrics comparator) {
		// Gives the same result as forFloatMetrics with the same metric.
		return forFloatMetrics(comparator);
	}

	@Override
	public Linenote<DescriptorComparator<FloatVectorDescriptor>> comparisonLinenote() {
		return new FloatVectorMetricFactory.ToLinenote<>().apply(this);
	}

	@Override
	public boolean serializerIsEqualWith(DescriptorSerializer other) {
		// Exact class comparison means a subclass instance never counts as equal, and null returns
		// false before any cast.
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		if (other == this) {
			return true;
		}
		ScaledFvGeneratorImpl o = (ScaledFvGeneratorImpl) other;
		return getGuardObject() == o.getGuardObject()
				&& parameters.getLength() == o.parameters.getLength()
				&& parameters.getNumericRepresentation() == o.parameters.getNumericRepresentation()
				&& parameters.getScaledMax() == o.parameters.getScaledMax()
				&& parameters.getScaledMin() == o.parameters.getScaledMin()
				&& parameters.getSparseCompression() == o.parameters.getSparseCompression();
	}
}
