package com.beldetia.descriptors.common.realvector;

import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.common.comparison.FloatVectorComparisonContextFactory;
import com.beldetia.descriptors.common.comparison.impl.FloatsComparisonContextFactory;
import com.beldetia.descriptors.metrics.FloatVectorMetrics;
import com.google.common.annotations.Beta;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Makes the descriptors of a numeric representation: floats (4 bytes each), fixed point shorts
 * (2 bytes) or fixed point bytes, optionally with zero runs of the stored bytes compressed
 * (a zero byte followed by the run length, 1 to 255).
 */
@Beta
public final class ScaledFvDescriptorFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The numeric representations. */
    @Beta
    public enum Representation {
        FLOAT(4), SHORT(2), BYTE(1);

        final int width;

        Representation(int width) {
            this.width = width;
        }
    }

    private final Representation representation;
    private final int length;
    private final boolean zeroRunCompression;

    /**
     * @param length the number of values of the vectors
     */
    public ScaledFvDescriptorFactory(Representation representation, int length, boolean zeroRunCompression) {
        this.representation = representation;
        this.length = length;
        this.zeroRunCompression = zeroRunCompression;
    }

    /**
     * A descriptor of the values in this representation (scaled values are rounded to the fixed
     * point grid).
     *
     * @throws IllegalArgumentException if the number of values is not the length
     */
    public FloatVectorDescriptor fromFloats(float[] values, ScaledFvDescriptorGenerator g) {
        if (values.length != length) {
            throw new IllegalArgumentException("Vector length mismatch. Expected " + length + ", got " + values.length);
        }
        ByteBuffer b = ByteBuffer.allocate(length * representation.width);
        for (float v : values) {
            switch (representation) {
                case FLOAT:
                    b.putFloat(v);
                    break;
                case SHORT:
                    b.putShort(g.floatToShort(v));
                    break;
                default:
                    b.put(g.floatToByte(v));
                    break;
            }
        }
        return new Stored(b.array(), g);
    }

    /**
     * The descriptor of a stored form.
     *
     * @throws IllegalArgumentException if the bytes are not a stored vector of the length
     */
    public FloatVectorDescriptor fromBytes(byte[] bytes, ScaledFvDescriptorGenerator g) {
        byte[] raw = zeroRunCompression ? expand(bytes) : bytes;
        if (raw.length != length * representation.width) {
            throw new IllegalArgumentException("A vector of " + length + " values needs " + length * representation.width
                + " bytes, not " + raw.length);
        }
        return new Stored(raw.clone(), g);
    }

    /** The comparison contexts of the generator's descriptors; Euclidean distance by default. */
    public FloatVectorComparisonContextFactory comparisonContextFactory(ScaledFvDescriptorGenerator g) {
        return new FloatsComparisonContextFactory(length, g, FloatVectorMetrics.EUCLIDEAN);
    }

    private static byte[] compress(byte[] d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < d.length; ) {
            if (d[i] == 0) {
                int run = 0;
                while (i < d.length && d[i] == 0 && run < 255) {
                    run++;
                    i++;
                }
                out.write(0);
                out.write(run);
            } else {
                out.write(d[i++]);
            }
        }
        return out.toByteArray();
    }

    private static byte[] expand(byte[] d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < d.length; i++) {
            if (d[i] == 0) {
                if (i + 1 >= d.length) {
                    throw new IllegalArgumentException("Truncated zero run");
                }
                int run = d[++i] & 0xFF;
                for (int k = 0; k < run; k++) {
                    out.write(0);
                }
            } else {
                out.write(d[i]);
            }
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return representation + (zeroRunCompression ? " with zero run compression" : "");
    }

    /** A descriptor holding its raw stored bytes. */
    private final class Stored extends ScaledFvDescriptor {
        private static final long serialVersionUID = 1L;
        private final byte[] raw;
        private final ScaledFvDescriptorGenerator g;

        Stored(byte[] raw, ScaledFvDescriptorGenerator g) {
            super(g.getGuardObject());
            this.raw = raw;
            this.g = g;
        }

        @Override
        public float[] getFP() {
            ByteBuffer b = ByteBuffer.wrap(raw);
            float[] r = new float[length];
            for (int i = 0; i < length; i++) {
                switch (representation) {
                    case FLOAT:
                        r[i] = b.getFloat();
                        break;
                    case SHORT:
                        r[i] = g.shortToFloat(b.getShort());
                        break;
                    default:
                        r[i] = g.byteToFloat(b.get());
                        break;
                }
            }
            return r;
        }

        @Override
        public byte[] toByteArray() {
            return zeroRunCompression ? compress(raw) : raw.clone();
        }
    }
}
