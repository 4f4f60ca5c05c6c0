package com.beldetia.descriptors.fingerprints.pf2d;

import beldetia.descriptors.PharmacophoreFingerprint;

import com.google.common.annotations.Beta;

/**
 * A 2D pharmacophore fingerprint descriptor: the histogram of a generated
 * {@link PharmacophoreFingerprint}, copied.
 */
@Beta
class PharmacophoreFPImpl implements PharmacophoreFP {

    private static final long serialVersionUID = 1L;

    private final float[] fp;
    private final Object guard;

    PharmacophoreFPImpl(PharmacophoreFingerprint fingerprint, Object guard) {
        // Cloning keeps this descriptor independent of the fingerprint's array, whatever
        // toFloatArray returns.
        this.fp = fingerprint.toFloatArray().clone();
        this.guard = guard;
    }

    /** A copy of the histogram. */
    @Override
    public float[] getFP() {
        // A copy, so callers cannot alter the stored histogram.
        return fp.clone();
    }

    @Override
    public double getEuclideanNorm() {
        double s = 0;
        for (float v : fp) {
            // Widening before squaring keeps double precision in the sum.
            s += (double) v * v;
        }
        return Math.sqrt(s);
    }

    @Override
    public double getManhattanNorm() {
        double s = 0;
        for (float v : fp) {
            s += Math.abs(v);
        }
        return s;
    }

    @Override
    public double getMaximumNorm() {
        // Starting at 0 gives 0 for an empty histogram, as the other norms do.
        double m = 0;
        for (float v : fp) {
            m = Math.max(m, Math.abs(v));
        }
        return m;
    }

    @Override
    public Object getGuardObject() {
        return guard;
    }
}
