package com.beldetia.descriptors.fingerprints.pf2d;

import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.annotations.Beta;

/**
 * 2D pharmacophore fingerprint parameters whose generator keeps the parsed configuration per
 * thread instead of parsing it for each molecule.
 */
@Beta
public class ThreadLocalizedPfParameters implements DescriptorParameters {

    private static final long serialVersionUID = 0L;

    /** Service interface of the thread localized generator implementation. */
    protected interface ConstructThreadLocalizedPfGenerator {
        PfGenerator constructPfGenerator(PfParameters parameters);
    }

    private final PfParameters params;

    public ThreadLocalizedPfParameters(PfParameters params) {
        // Kept by reference; getParams returns this same object.
        this.params = params;
    }

    /** Default parameters. */
    public ThreadLocalizedPfParameters() {
        this(new PfParameters());
    }

    @Override
    public PfGenerator getDescriptorGenerator() {
        // Each call looks up the service implementation and builds a new generator on the same
        // parameters. Callers should keep the generator rather than call this for every molecule.
        return ServiceUtil.loadService(ConstructThreadLocalizedPfGenerator.class, true).constructPfGenerator(params);
    }

    /** The delegated parameters. */
    public PfParameters getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "Thread localized PF2D parameters. Delegated parameters: " + params;
    }
}
