package com.beldetia.descriptors.common.realvector;

import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.google.common.annotations.Beta;

/**
 * A real vector descriptor kept in one of the numeric representations of its generator;
 * {@link #toByteArray()} gives its stored form.
 */
@Beta
public abstract class ScaledFvDescriptor implements FloatVectorDescriptor {

    private static final long serialVersionUID = 1L;

    private final Object guard;

    protected ScaledFvDescriptor(Object guard) {
        this.guard = guard;
    }

    /** The stored (serialized) form. */
    public abstract byte[] toByteArray();

    @Override
    public double getEuclideanNorm() {
        double s = 0;
        for (float v : getFP()) {
            s += (double) v * v;
        }
        return Math.sqrt(s);
    }

    @Override
    public double getManhattanNorm() {
        double s = 0;
        for (float v : getFP()) {
            s += Math.abs(v);
        }
        return s;
    }

    @Override
    public double getMaximumNorm() {
        double m = 0;
        for (float v : getFP()) {
            m = Math.max(m, Math.abs(v));
        }
        return m;
    }

    @Override
    public Object getGuardObject() {
        return guard;
    }
}
