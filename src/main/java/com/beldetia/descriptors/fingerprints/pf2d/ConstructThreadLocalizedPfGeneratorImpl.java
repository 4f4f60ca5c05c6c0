/*
 * Builds the same PfGenerator as ConstructPfGeneratorImpl, with the same guard, throwing
 * serializer and Tanimoto histogram comparison factory. Its generating function instead keeps one
 * legacy PFParameters per thread, created from the XML config on that thread's first call and
 * reused afterwards. This avoids rebuilding the parameters for every molecule while still never
 * sharing a legacy object across threads.
 */
package com.beldetia.descriptors.fingerprints.pf2d;

import beldetia.descriptors.PFParameters;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.comparison.impl.FloatsComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.beldetia.descriptors.metrics.FloatVectorMetrics;
import com.google.common.base.Function;

import java.io.Serializable;

public class ConstructThreadLocalizedPfGeneratorImpl
        implements ThreadLocalizedPfParameters.ConstructThreadLocalizedPfGenerator {

    @Override
    public PfGenerator constructPfGenerator(PfParameters parameters) {
        Object guardObject = Guarded.New.guardObject();

        GenerateThreadLocalizedPf generator =
                new GenerateThreadLocalizedPf(parameters, guardObject);
        DescriptorSerializer serializer = Reflect.throwingUnsupportedOperationExceptionGuarded(
                DescriptorSerializer.class, guardObject,
                "Serialization is not supported for pharmacophore fingerprints yet.");

        // Reuses the shared helper so the vector length matches what each thread's parameters
        // produce.
        int fplength = ConstructPfGeneratorImpl.createLegacyDescriptorParameters(parameters)
                .getLength();
        FloatsComparisonContextFactory ccf = new FloatsComparisonContextFactory(fplength,
                serializer, FloatVectorMetrics.TANIMOTO_HISTOGRAM);

        return Reflect.createSweetenedGenerator(guardObject, PfGenerator.class, PfComparator.class,
                generator, "Thread localized PF2D " + parameters.toString(),
                Reflect.getBaseWhenProxied(), serializer, ccf, parameters);
    }

    /**
     * Serializable function that caches legacy parameters per thread instead of building them per
     * call.
     */
    static class GenerateThreadLocalizedPf implements Function<Molecule, PharmacophoreFP>,
            Serializable {

        private final PfParameters parameters;
        private final Object guard;
        /**
         * Transient; a deserialized instance is replaced through readResolve so that this field is
         * built again.
         */
        private final transient ThreadLocal<PFParameters> threadLocalLegacyParams;

        public GenerateThreadLocalizedPf(PfParameters parameters, Object guard) {
            this.parameters = parameters;
            this.guard = guard;
            threadLocalLegacyParams = new ThreadLocal<PFParameters>() {
                @Override
                protected PFParameters initialValue() {
                    // Runs once per thread on that thread's first get and parses the XML config
                    // again each time.
                    return ConstructPfGeneratorImpl.createLegacyDescriptorParameters(parameters);
                }
            };
        }

        @Override
        public PharmacophoreFP apply(Molecule mol) {
            // Returns the calling thread's own instance, so parallel callers never share one
            // legacy parameters object.
            PFParameters legacyPfParameters = threadLocalLegacyParams.get();
            return ConstructPfGeneratorImpl.generateDescriptor(mol, legacyPfParameters, guard);
        }

        /**
         * Without this, a deserialized copy would hold null in the transient final field and apply
         * would throw NullPointerException; building a fresh instance restores the ThreadLocal.
         */
        private Object readResolve() {
            return new GenerateThreadLocalizedPf(parameters, guard);
        }
    }
}
