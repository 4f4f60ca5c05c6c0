/*
 * Builds MACCS generators: constructMaccsGenerator makes one guard object and hands that same
 * instance to a GenerateMaccs function, to a serializer, and to Reflect.createSweetenedGenerator.
 * Reflect.createSweetenedGenerator also receives the MaccsGenerator and MaccsComparator
 * interfaces, the name "MACCS-166", a BinaryLongComparisonContextFactory and the caller's
 * parameters. GenerateMaccs turns a Molecule into a BitSet through GenerateMaccsFp and wraps it as
 * a Maccs descriptor. The serializer and each wrapped descriptor use the same length,
 * DEFAULT_MACCS_LENGTH, and the same big-endian order.
 */
package com.beldetia.descriptors.fingerprints.maccs;

import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.BinaryVectors;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorImpl;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorSerializer;
import com.beldetia.descriptors.common.comparison.impl.BinaryLongComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.google.common.base.Function;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Constructor for MACCS keys generators.
 * This simply creates a generator that conforms to 
 * the contract that has been specified in our API.
 * 
 */

public final class ConstructMaccsGeneratorImpl implements MaccsParameters.ConstructMaccsGenerator {
    
    /**
     * Bit order shared by the serializer built in constructMaccsGenerator and by every descriptor
     * GenerateMaccs.apply wraps, so changing it here changes both together.
     */
    static final BinaryVectors.Endianness
                            DEFAULT_ENDIANNESS = BinaryVectors.Endianness.BIG_ENDIAN;
    
    @Override
    public MaccsGenerator constructMaccsGenerator(final MaccsParameters parameters) {
        final Object g = Guarded.New.guardObject();
        final GenerateMaccs func = new GenerateMaccs(g);
        // The length is fixed at DEFAULT_MACCS_LENGTH and not read from the parameters argument,
        // which carries no settings.
        final BinaryVectorDescriptorSerializer serializer = new BinaryVectorDescriptorSerializer(
                                                g,  MaccsParameters.DEFAULT_MACCS_LENGTH, DEFAULT_ENDIANNESS);
        return Reflect.createSweetenedGenerator(g,
                                        MaccsGenerator.class, MaccsComparator.class, 
                                        func, 
                                        "MACCS-166", 
                                        Reflect.getBaseWhenProxied(), 
                                        serializer, 
                                        new BinaryLongComparisonContextFactory(
                                                        MaccsParameters.DEFAULT_MACCS_LENGTH, serializer),
                                        parameters);
    }
    
    static class GenerateMaccs implements Function<Molecule,Maccs>, Serializable {
    	private final Object guard;
        /**
         * Transient, so it is not written when the function is serialized and comes back null on
         * reading; readResolve restores it.
         */
        private final transient GenerateMaccsFp generator;
        
        public GenerateMaccs(final Object g) {
        	this.guard      = g;
        	this.generator  = new GenerateMaccsFp();
        }
        
        /**
         * Returns a fresh GenerateMaccs in place of the deserialized object, keeping the same
         * guard and getting a new GenerateMaccsFp, so apply never sees a null generator.
         */
        private Object readResolve() {
        	return new GenerateMaccs(this.guard);
        }
        
        @Override
        public Maccs apply(final Molecule mol) {
            // Get a bit set using the MACCS fingerprint generator
            BitSet bits = this.generator.generate(mol);
            
            // Use our api to get a descriptor
            return Reflect.asInstanceOf(Maccs.class,
                        new BinaryVectorDescriptorImpl(
                                        bits, guard, 
                                        MaccsParameters.DEFAULT_MACCS_LENGTH, 
                                        DEFAULT_ENDIANNESS
            ));            
        }

    }
    
    
}
