/*
 * Builds hashed path fingerprint generators from CfpParameters. constructCfpGenerator creates one
 * guard object and shares it with the per-molecule function GenerateCfp and the serializer; the
 * serializer is then passed on to the comparison context factory. All of these are handed to
 * Reflect.createSweetenedGenerator. GenerateCfp computes the fingerprint bytes with ScreenMol2 and
 * wraps them as a big-endian binary vector of the configured length.
 */
package com.beldetia.descriptors.fingerprints.cfp;

import beldetia.sss.screen.ScreenMol2;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.BinaryVectors;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorImpl;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorSerializer;
import com.beldetia.descriptors.common.comparison.impl.BinaryLongComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.google.common.base.Function;

import java.io.Serializable;

public final class ConstructCfpGeneratorImpl
implements CfpParameters.ConstructCfpGenerator {

    /**
     * Both the generation function and the serializer use this same byte order for the fingerprint
     * bytes.
     */
    private static final BinaryVectors.Endianness DEFAULT_ENDIANNESS
            = BinaryVectors.Endianness.BIG_ENDIAN;

    @Override
    public CfpGenerator constructCfpGenerator(final CfpParameters parameters) {
        
        // One guard is created per generator, and the same object is passed to every descriptor
        // and to the serializer.
        final Object guardObject = Guarded.New.guardObject();
        
        GenerateCfp generator = new GenerateCfp(parameters, guardObject);
        
        BinaryVectorDescriptorSerializer serializer
                = new BinaryVectorDescriptorSerializer(
                        guardObject,
                        parameters.getLength(),
                        DEFAULT_ENDIANNESS);
        
        // Takes the serializer rather than a separate copy of the settings, so comparisons use the
        // same length, guard and byte order as the stored descriptors.
        BinaryLongComparisonContextFactory comparisonContextFactory = new BinaryLongComparisonContextFactory(
                parameters.getLength(),
                serializer);
        return Reflect.<CfpGenerator>createSweetenedGenerator(
                guardObject,
                CfpGenerator.class,
                CfpComparator.class,
                generator,
                "CFP " + parameters.toString(),
                Reflect.getBaseWhenProxied(),
                serializer,
                comparisonContextFactory,
                parameters);
    }
    
    static class GenerateCfp
    implements Function<Molecule, Cfp>, Serializable {
        
        private final CfpParameters parameters;
        private final Object guard;

        public GenerateCfp(CfpParameters parameters, Object guard) {
            this.parameters = parameters;
            this.guard = guard;
        }
        
        @Override
        public Cfp apply(final Molecule mol) {
            // The byte count is length / 8; for example, 1024 bits give 128 bytes. The division is
            // exact because the Builder only accepts multiples of 64.
            byte[] fp = ScreenMol2.fingerprint(
                    mol,
                    parameters.getLength() / 8,
                    parameters.getBondCount(),
                    parameters.getBitsPerPattern(),
                    -1,
                    true);
            BinaryVectorDescriptor d
                    = new BinaryVectorDescriptorImpl(
                            fp,
                            guard,
                            parameters.getLength(),
                            DEFAULT_ENDIANNESS);
            // Views the generic descriptor as Cfp to match the return type of
            // CfpGenerator.generateDescriptor.
            return Reflect.asInstanceOf(Cfp.class, d);
        }
        
    }
}
