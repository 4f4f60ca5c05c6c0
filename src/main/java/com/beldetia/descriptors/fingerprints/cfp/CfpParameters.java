/*
 * Immutable parameter set for hashed path fingerprints: the maximal bond count of linear paths,
 * the bits set per pattern and the total bit length. Values are set on the nested Builder, whose
 * setters validate their input, and are fixed by build(). The no-argument constructor yields the
 * defaults of 7 bonds, 3 bits and 1024 bits. getDescriptorGenerator turns a parameter set into a
 * generator by loading a ConstructCfpGenerator service and passing this object to it.
 */
package com.beldetia.descriptors.fingerprints.cfp;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.annotations.Parametrized;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.annotations.Beta;

@Description(
        shortName       = "CFP",
        name            = "ChemaAxon hashed fingerprint (CFP)",
        description     =
           "BeldeTia hashed fingerprints (CFP) represent linear "
         + "structural features up to a given maximal path length. "
         + "Also cyclic and branching features considered.")
@BuilderClass(builderClass = CfpParameters.Builder.class)
@Beta
public class CfpParameters
implements DescriptorParameters {
    
    private static final long serialVersionUID = 0L;
    
    /**
     * These defaults are used by the no-argument Builder. The value 1024 would also pass the
     * length setter's checks, since it is positive and a multiple of 64.
     */
    public static final int DEFAULT_CFP_MAX_PATTERN_LENGTH = 7;
    
    public static final int DEFAULT_BITS_TO_SET_FOR_PATTERNS = 3;
    
    public static final int DEFAULT_CFP_LENGTH = 1024;
    
    /**
     * These fields are copied from the Builder at construction and are never changed afterwards.
     */
    private final int bitsPerPattern;
    
    private final int length;
    
    private final int bondCount;
    
    
    
    /**
     * Asks ServiceUtil for the ConstructCfpGenerator service and delegates to it; the
     * implementation reads length, bond count and bits per pattern from this object.
     */
    @Override
    public CfpGenerator getDescriptorGenerator() {
        ConstructCfpGenerator generatorFactory
                = ServiceUtil.loadService(ConstructCfpGenerator.class, true);
        return generatorFactory.constructCfpGenerator(this);        
    }    
    
    /**
     * Only reached through build() or the no-argument constructor, so the values are either
     * defaults, values copied from another instance, or values that passed the setters.
     */
    private CfpParameters(Builder builder) {
        this.length         = builder.length;
        this.bitsPerPattern = builder.bitsPerPattern;
        this.bondCount      = builder.bondCount;        
    }

    /**
     * Equivalent to createNewBuilder().build(), giving all three defaults.
     */
    public CfpParameters() {
        this(new Builder());
    }
    
    
    
    
    
    public static Builder createNewBuilder() {
        return new Builder();
    }

    /**
     * Also embedded in the generator description; for the defaults the result is "CFP bond count:
     * 7 (bits per pattern: 3, length: 1024)".
     */
    @Override
    public String toString() {
        return "bond count: " + bondCount + " (bits per pattern: " + bitsPerPattern + ", length: " + length + ")";
    }

    public int getBondCount() {
        return bondCount;
    }

    public int getBitsPerPattern() {
        return bitsPerPattern;
    }

    public int getLength() {
        return length;
    }
    
    
    
    
    
    
    
    
    

    /**
     * Mutable builder whose setters return this for chaining and throw IllegalArgumentException
     * before changing any field.
     */
    @Parametrized
    public static class Builder
    implements ParameterBuilder<CfpParameters> {
        
        @Parameter(order = 1)
        @Description(
                shortName   = "BondCount",
                name        = "Max pattern length (bond count)",
                description = "The maximum length of consecutive bonds in the linear paths that are " + 
                              "considered during the fragmentation of the molecule.")
        private int bondCount;
        
        @Parameter(order = 2)
        @Description(
                shortName   = "BitCount",
                name        = "Bits per pattern",
                description = "The number of bits used to code each pattern in the hashed binary vector representation.")
        private int bitsPerPattern;

        @Parameter(order = 3)
        @Description(
                shortName   = "Length",
                name        = "Fingerprint length",
                description = "The number of bits used in the bit string representation.")        
        private int length;

        
        /**
         * Assigns the defaults directly, without going through the validating setters.
         */
        public Builder() {
            bondCount       = DEFAULT_CFP_MAX_PATTERN_LENGTH;
            length          = DEFAULT_CFP_LENGTH;
            bitsPerPattern  = DEFAULT_BITS_TO_SET_FOR_PATTERNS;
        }
        
        /**
         * Copies an existing parameter set so that a few values can be changed and rebuilt into a
         * new instance; the source instance stays as it is.
         */
        public Builder(CfpParameters parameters) {
            bondCount       = parameters.getBondCount();
            length          = parameters.getLength();
            bitsPerPattern  = parameters.getBitsPerPattern();            
        }
        
        /**
         * Zero is accepted; only negative counts are rejected.
         */
        public Builder bondCount(int bondCount) {
            if (bondCount < 0) {
                throw new IllegalArgumentException(
                        "Bond count should be non negative: " + bondCount);
            }
            this.bondCount = bondCount;
            return this;
        }
        
        /**
         * Length must be a positive multiple of 64, so it always divides into whole bytes (length
         * / 8) and whole 64-bit words. For example, 1024 passes, 100 fails the second check, and 0
         * or -64 fail the first.
         */
        public Builder length(int length) {
            if (length <= 0) {
                throw new IllegalArgumentException(
                        "Length should be positive: " + length);
            }
            if (length % 64 != 0) {
                throw new IllegalArgumentException(
                        "Length should be multiple of 64: " + length);
            }            
            this.length = length;
            return this;
        }
        
        /**
         * At least one bit must be set per pattern, so 0 and negative values are rejected.
         */
        public Builder bitsPerPattern(int bitsPerPattern) {
            if (bitsPerPattern < 1) {
                throw new IllegalArgumentException(
                        "Bits per pattern should be no less than one: " + bitsPerPattern);
            }
            this.bitsPerPattern = bitsPerPattern;
            return this;
        }
        
        /**
         * Each call creates a new immutable instance, so the builder can be reused or changed
         * later without affecting earlier results.
         */
        @Override
        public CfpParameters build() {
            return new CfpParameters(this);
        }
        
    }
    
    /**
     * Service contract looked up by getDescriptorGenerator; ConstructCfpGeneratorImpl implements
     * it.
     */
    protected static interface ConstructCfpGenerator {
        public CfpGenerator constructCfpGenerator(CfpParameters parameters);
    } 
}
