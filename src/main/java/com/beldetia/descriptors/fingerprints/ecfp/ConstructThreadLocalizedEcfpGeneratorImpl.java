/*
 * Variant of the circular fingerprint generator that keeps one parsed legacy ECFPParameters per
 * thread instead of rebuilding it for each molecule. It wires the guard, serializer and comparison
 * context factory in the same way as ConstructEcfpGeneratorImpl. It also reuses that class's byte
 * order, parameter conversion and per-molecule generation helpers.
 */
package com.beldetia.descriptors.fingerprints.ecfp;

import beldetia.descriptors.ECFPParameters;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorSerializer;
import com.beldetia.descriptors.common.comparison.impl.BinaryLongComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.google.common.base.Function;

import java.io.Serializable;

public final class ConstructThreadLocalizedEcfpGeneratorImpl
implements ThreadLocalizedEcfpParameters.ConstructThreadLocalizedEcfpGenerator {

    public ConstructThreadLocalizedEcfpGeneratorImpl() {
    }

    
    
    
    @Override
    public EcfpGenerator constructEcfpGenerator(EcfpParameters parameters) {
        final Object guardObject = Guarded.New.guardObject();
        
        ThreadLocalizedGenerateEcfp generator
                = new ThreadLocalizedGenerateEcfp(parameters, guardObject);
        
        BinaryVectorDescriptorSerializer serializer
                = new BinaryVectorDescriptorSerializer(
                        guardObject,
                        parameters.getLength(),
                        ConstructEcfpGeneratorImpl.DEFAULT_ENDIANNESS);    
        
        BinaryLongComparisonContextFactory comparisonContextFactory = new BinaryLongComparisonContextFactory(
                parameters.getLength(),
                serializer);
        // The description is prefixed "Thread localized ECFP", which distinguishes these
        // generators from the ones ConstructEcfpGeneratorImpl builds.
        return Reflect.<EcfpGenerator>createSweetenedGenerator(
                guardObject,
                EcfpGenerator.class,
                EcfpComparator.class,
                generator,
                "Thread localized ECFP " + parameters.toString(),
                Reflect.getBaseWhenProxied(),
                serializer,
                comparisonContextFactory,
                parameters);
    }
    
    
    static class ThreadLocalizedGenerateEcfp
    implements Function<Molecule, Ecfp>, Serializable {
        
        private final EcfpParameters parameters;
        private final Object guard;
        
        
        /**
         * Transient because ThreadLocal is not serializable. Each thread's first get() builds its
         * own ECFPParameters through initialValue.
         */
        private final transient ThreadLocal<ECFPParameters> threadLocalLegacyParams;

        public ThreadLocalizedGenerateEcfp(final EcfpParameters parameters, final Object guard) {
            this.parameters = parameters;
            this.guard = guard;
            threadLocalLegacyParams = new ThreadLocal<ECFPParameters>() {
                @Override
                protected ECFPParameters initialValue() {
                    return ConstructEcfpGeneratorImpl.createLegacyDescriptorParameters(parameters);
                }
            };
        }
        
        @Override
        public Ecfp apply(final Molecule mol) {
            // Reuses this thread's ECFPParameters from earlier calls; other threads each hold
            // their own instance.
            ECFPParameters ecfpParameters = threadLocalLegacyParams.get();
            return ConstructEcfpGeneratorImpl.generateDescriptor(mol, ecfpParameters, guard, parameters.getLength());
        }
        
        /**
         * After deserialization the transient field is null, so the object is replaced by a new
         * one with a fresh ThreadLocal and the same parameters and guard.
         */
        private Object readResolve() {
            return new ThreadLocalizedGenerateEcfp(parameters, guard);
        }
    }
}
