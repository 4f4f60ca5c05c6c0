package com.beldetia.descriptors.common.binary;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.BinaryVectors;
import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.Guarded;
import com.google.common.annotations.Beta;

/**
 * Serializes bit string descriptors of one generator: as bytes in the given bit order, or as a
 * string of '0'/'1' characters.
 */
@Beta
public class BinaryVectorDescriptorSerializer implements DescriptorSerializer<BinaryVectorDescriptor> {

    private static final long serialVersionUID = 1L;

    private final Object guard;
    private final int length;
    private final BinaryVectors.Endianness endianness;

    public BinaryVectorDescriptorSerializer(Object guard, int length, BinaryVectors.Endianness endianness) {
        this.guard = guard;
        this.length = length;
        this.endianness = endianness;
    }

    /** The number of bits of the descriptors. */
    public int getLength() {
        return length;
    }

    @Override
    public byte[] toByteArray(BinaryVectorDescriptor desc) {
        // The guard check comes first, so a descriptor of another generator, whose length or
        // layout may differ, is refused before it is written with this length.
        Guarded.EnsureThat.compatible(this, "Descriptor", desc);
        return BinaryVectors.toBytes(desc.toLongArray(), length, endianness);
    }

    @Override
    public String toString(BinaryVectorDescriptor desc) {
        Guarded.EnsureThat.compatible(this, "Descriptor", desc);
        return desc.toString();
    }

    /**
     * @throws IllegalArgumentException if the text is not {@link #getLength()} '0'/'1' characters
     */
    @Override
    public BinaryVectorDescriptor fromString(String text) {
        String s = text.trim();
        // Surrounding whitespace is trimmed away, then exactly length characters of '0' and '1'
        // are required.
        if (s.length() != length || !s.matches("[01]*")) {
            throw new IllegalArgumentException("Not a bit string of length " + length + ": " + text);
        }
        long[] bits = new long[(length + 63) / 64];
        // Character i becomes bit i, so the text reads in the same order toString writes it.
        for (int i = 0; i < length; i++) {
            if (s.charAt(i) == '1') {
                // Example: character 65 sets bit 1 of word 1.
                bits[i / 64] |= 1L << (i % 64);
            }
        }
        // Built in the same word layout and bit order as the BitSet constructor passes.
        return new BinaryVectorDescriptorImpl(bits, guard, length, BinaryVectors.Endianness.LITTLE_ENDIAN);
    }

    /**
     * @throws IllegalArgumentException if the array is not {@code length / 8} bytes long
     */
    @Override
    public BinaryVectorDescriptor fromByteArray(byte[] bytes) {
        // Whole bytes are needed; e.g. 100 bits take 13 bytes, the last with 4 spare bits.
        if (bytes.length != (length + 7) / 8) {
            throw new IllegalArgumentException("A descriptor of " + length + " bits needs " + (length + 7) / 8
                + " bytes, not " + bytes.length);
        }
        return new BinaryVectorDescriptorImpl(bytes, guard, length, endianness);
    }

    /** Equal for serializers of the same guard, length and bit order. */
    @Override
    public boolean serializerIsEqualWith(DescriptorSerializer other) {
        if (!(other instanceof BinaryVectorDescriptorSerializer)) {
            return false;
        }
        BinaryVectorDescriptorSerializer o = (BinaryVectorDescriptorSerializer) other;
        // The bit order is compared too, because the same bits give different bytes in another
        // order.
        return guard.equals(o.guard) && length == o.length && endianness == o.endianness;
    }

    @Override
    public Object getGuardObject() {
        return guard;
    }
}
