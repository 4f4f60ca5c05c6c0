package com.beldetia.descriptors.common.realvector;

import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * Maps real values of a range [min, max] linearly onto fixed point domains: the 256 values of an
 * unsigned byte and the 65536 values of an unsigned short. Values outside the range are clamped.
 */
@Beta
public final class LinearScaler implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final int BYTE_STEPS = 255;
    private static final int SHORT_STEPS = 65535;

    private final double min;
    private final double max;
    private final double byteStep;
    private final double shortStep;

    /**
     * @throws IllegalArgumentException if max is not above min
     */
    public LinearScaler(double min, double max) {
        if (!(max > min)) {
            throw new IllegalArgumentException("Invalid scaling range [" + min + ", " + max + "]");
        }
        this.min = min;
        this.max = max;
        this.byteStep = (max - min) / BYTE_STEPS;
        this.shortStep = (max - min) / SHORT_STEPS;
    }

    private int toDomain(float f, int steps, double step) {
        double d = Math.rint((Math.min(Math.max(f, min), max) - min) / step);
        return (int) Math.min(Math.max(d, 0), steps);
    }

    public byte floatToByte(float f) {
        return (byte) toDomain(f, BYTE_STEPS, byteStep);
    }

    public float byteToFloat(byte b) {
        return (float) (min + (b & 0xFF) * byteStep);
    }

    public short floatToShort(float f) {
        return (short) toDomain(f, SHORT_STEPS, shortStep);
    }

    public float shortToFloat(short s) {
        return (float) (min + (s & 0xFFFF) * shortStep);
    }

    public byte[] floatsToBytes(float[] f) {
        byte[] r = new byte[f.length];
        for (int i = 0; i < f.length; i++) {
            r[i] = floatToByte(f[i]);
        }
        return r;
    }

    public float[] bytesToFloats(byte[] b) {
        float[] r = new float[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = byteToFloat(b[i]);
        }
        return r;
    }

    public short[] floatsToShorts(float[] f) {
        short[] r = new short[f.length];
        for (int i = 0; i < f.length; i++) {
            r[i] = floatToShort(f[i]);
        }
        return r;
    }

    public float[] shortsToFloats(short[] s) {
        float[] r = new float[s.length];
        for (int i = 0; i < s.length; i++) {
            r[i] = shortToFloat(s[i]);
        }
        return r;
    }

    /** A sum of absolute byte domain differences in real units. */
    public double byteDiffSumToDouble(long diffSum) {
        return diffSum * byteStep;
    }

    /** A sum of squared byte domain differences in squared real units. */
    public double byteSqrDiffSumToDouble(long diffSqrSum) {
        return diffSqrSum * byteStep * byteStep;
    }

    public double shortDiffSumToDouble(long diffSum) {
        return diffSum * shortStep;
    }

    public double shortSqrDiffSumToDouble(long diffSqrSum) {
        return diffSqrSum * shortStep * shortStep;
    }

    /** The real value of a (possibly fractional) byte domain value. */
    public double byteDomainToDouble(double b) {
        return min + b * byteStep;
    }

    /** The real value of a (possibly fractional) short domain value. */
    public double shortDomainToDouble(double s) {
        return min + s * shortStep;
    }

    @Override
    public String toString() {
        return "linear [" + min + ", " + max + "]";
    }
}
