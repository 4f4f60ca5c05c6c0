package com.beldetia.descriptors.vectors.binary;

import beldetia.struc.Molecule;

import com.beldetia.apidiscovery.linenote.Linenote;
import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.BinaryVectors;
import com.beldetia.descriptors.common.DescriptorComparator;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorImpl;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorSerializer;
import com.beldetia.descriptors.common.comparison.impl.BinaryLongComparisonContextFactory;
import com.beldetia.descriptors.metrics.BinaryMetrics;
import com.beldetia.descriptors.metrics.BinaryVectorMetricFactory;
import com.beldetia.descriptors.metrics.TverskyParameters;

/**
 * Makes the custom binary vector generators.
 */
class ConstructBvGeneratorImpl implements BvParameters.ConstructBvGenerator {

    @Override
    public BvGenerator constructBvGenerator(BvParameters parameters) {
        // Each generator gets a new guard object; the serializer holds it, and getGuardObject
        // returns it for descriptors parsed here.
        return new Generator(parameters, Guarded.New.guardObject());
    }

    /**
     * Reads bit strings in the parameters' string format: '0'/'1' characters, or the packed words
     * (ints or longs, in the parameters' bit order) as tab separated decimal numbers.
     */
    private static final class Generator implements BvGenerator {
        private static final long serialVersionUID = 1L;
        private final BvParameters parameters;
        private final BinaryVectorDescriptorSerializer serializer;
        private final BinaryLongComparisonContextFactory contexts;

        Generator(BvParameters parameters, Object guard) {
            this.parameters = parameters;
            this.serializer = new BinaryVectorDescriptorSerializer(guard, parameters.getLength(), parameters.getEndianness());
            // Takes the serializer made on the line above, so these two assignments must stay in
            // this order.
            this.contexts = new BinaryLongComparisonContextFactory(parameters.getLength(), serializer);
        }

        @Override
        public BinaryVectorDescriptor generateDescriptor(Molecule mol) {
            // The bits of this generator only come from outside, so there is no path from a
            // structure.
            throw new UnsupportedOperationException("Fingerprint generation for chemical structures is not supported.");
        }

        @Override
        public BinaryVectorDescriptor getBareDescriptor(BinaryVectorDescriptor descriptor) {
            // Rejects a descriptor of another generator; an accepted descriptor is already bare
            // and is returned as is.
            Guarded.EnsureThat.compatible(this, "Descriptor", descriptor);
            return descriptor;
        }

        @Override
        public BvParameters getParameters() {
            return parameters;
        }

        @Override
        public BinaryLongComparisonContextFactory comparisonContextFactory() {
            return contexts;
        }

        @Override
        public DescriptorComparator<BinaryVectorDescriptor> getDefaultComparator() {
            return defaultComparison();
        }

        @Override
        public DescriptorComparator<BinaryVectorDescriptor> defaultComparison() {
            return contexts.defaultComparison().descriptorComparator();
        }

        @Override
        public DescriptorComparator<BinaryVectorDescriptor> forBinaryMetrics(BinaryMetrics metric) {
            return contexts.forBinaryMetrics(metric).descriptorComparator();
        }

        @Override
        public DescriptorComparator<BinaryVectorDescriptor> forTversky(TverskyParameters p) {
            return contexts.forTversky(p).descriptorComparator();
        }

        @Override
        public DescriptorComparator<BinaryVectorDescriptor> forTverskyCoefficients(double alpha, double beta) {
            return contexts.forTverskyCoefficients(alpha, beta).descriptorComparator();
        }

        @Override
        public Linenote<DescriptorComparator<BinaryVectorDescriptor>> comparisonLinenote() {
            return new BinaryVectorMetricFactory.ToLinenote<DescriptorComparator<BinaryVectorDescriptor>>().apply(this);
        }

        @Override
        public byte[] toByteArray(BinaryVectorDescriptor desc) {
            return serializer.toByteArray(desc);
        }

        @Override
        public BinaryVectorDescriptor fromByteArray(byte[] bytes) {
            return serializer.fromByteArray(bytes);
        }

        @Override
        public String toString(BinaryVectorDescriptor desc) {
            Guarded.EnsureThat.compatible(this, "Descriptor", desc);
            // The strict format is the descriptor's own '0'/'1' text; the rest of the method
            // builds packed words.
            if (parameters.getStringFormat() == BvParameters.StringFormat.STRICT_BINARY_STRING) {
                return desc.toString();
            }
            boolean ints = parameters.getStringFormat() == BvParameters.StringFormat.PACKED_INT_TABSEP;
            int width = ints ? 32 : 64;
            int n = parameters.getLength();
            StringBuilder sb = new StringBuilder();
            // Writes n / width words; e.g. length 1024 with ints gives 32 tab separated numbers.
            for (int w = 0; w < n / width; w++) {
                long word = 0;
                for (int b = 0; b < width; b++) {
                    if (desc.get(w * width + b)) {
                        // Little endian puts bit b of the word at position b; otherwise it goes to
                        // width - 1 - b, e.g. bit 0 of an int word to position 31.
                        int shift = parameters.getEndianness() == BinaryVectors.Endianness.LITTLE_ENDIAN ? b : width - 1 - b;
                        word |= 1L << shift;
                    }
                }
                // The cast keeps the low 32 bits, so an int word with bit 31 set prints negative,
                // which Integer.parseInt in fromString reads back; the same holds for bit 63 of a
                // long.
                sb.append(w == 0 ? "" : "\t").append(ints ? Integer.toString((int) word) : Long.toString(word));
            }
            return sb.toString();
        }

        /**
         * @throws IllegalArgumentException if the text is not a bit string of the length in the
         *         string format
         */
        @Override
        public BinaryVectorDescriptor fromString(String text) {
            if (parameters.getStringFormat() == BvParameters.StringFormat.STRICT_BINARY_STRING) {
                // The strict format is parsed by the serializer, which owns the length check.
                return serializer.fromString(text);
            }
            boolean ints = parameters.getStringFormat() == BvParameters.StringFormat.PACKED_INT_TABSEP;
            int n = parameters.getLength();
            String[] parts = text.trim().split("\t");
            // The word count must match the one toString writes: n / 32 for ints, n / 64 for
            // longs.
            if (parts.length != n / (ints ? 32 : 64)) {
                throw new IllegalArgumentException("Expected " + n / (ints ? 32 : 64) + " packed words, got " + parts.length);
            }
            try {
                if (ints) {
                    int[] w = new int[parts.length];
                    for (int i = 0; i < w.length; i++) {
                        // Negative numbers are accepted, matching what toString prints for words
                        // with the top bit set.
                        w[i] = Integer.parseInt(parts[i].trim());
                    }
                    return new BinaryVectorDescriptorImpl(w, getGuardObject(), n, parameters.getEndianness());
                }
                long[] w = new long[parts.length];
                for (int i = 0; i < w.length; i++) {
                    w[i] = Long.parseLong(parts[i].trim());
                }
                return new BinaryVectorDescriptorImpl(w, getGuardObject(), n, parameters.getEndianness());
            } catch (NumberFormatException e) {
                // Wraps an unparsable or out of range number so that every bad input throws
                // IllegalArgumentException, as the contract states.
                throw new IllegalArgumentException("Invalid packed bit string: " + text, e);
            }
        }

        @Override
        public boolean serializerIsEqualWith(DescriptorSerializer other) {
            // Equal if it is this generator, or another Generator whose serializer is equal.
            return other == this || (other instanceof Generator && serializer.serializerIsEqualWith(((Generator) other).serializer));
        }

        @Override
        public Object getGuardObject() {
            return serializer.getGuardObject();
        }

        @Override
        public String toString() {
            return "Custom binary vector generator (" + parameters + ")";
        }
    }
}
