package com.beldetia.descriptors.common.realvector;

import com.google.common.annotations.Beta;

/**
 * Text forms of real vectors.
 */
@Beta
public final class Util {

    private Util() {
    }

    /** The values separated by tabs. */
    public static String floatsToDecimalString(float[] v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            sb.append(i == 0 ? "" : "\t").append(v[i]);
        }
        return sb.toString();
    }

    /**
     * The values of a text of numbers separated by whitespace, commas or semicolons.
     *
     * @throws IllegalArgumentException if it does not hold exactly {@code length} numbers
     */
    public static float[] parseStringToFloats(String s, int length) {
        String t = s.trim();
        String[] parts = t.isEmpty() ? new String[0] : t.split("[\\s,;]+");
        if (parts.length != length) {
            throw new IllegalArgumentException("Expected " + length + " values, got " + parts.length + ": " + s);
        }
        float[] r = new float[length];
        for (int i = 0; i < length; i++) {
            try {
                r[i] = Float.parseFloat(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number " + parts[i], e);
            }
        }
        return r;
    }
}
