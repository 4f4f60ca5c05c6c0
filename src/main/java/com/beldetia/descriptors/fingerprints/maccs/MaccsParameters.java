/*
 * Parameters for the MACCS-166 fingerprint that carry no settings, since the Builder and both
 * constructors store nothing. getDescriptorGenerator finds a ConstructMaccsGenerator through
 * ServiceUtil and passes this object to it.
 */
package com.beldetia.descriptors.fingerprints.maccs;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.annotations.Beta;

@Description(
                shortName = "MACCS-166", 
                name = "MACCS-166 fingerprint", 
                description = "BeldeTia's implementation of the 166 bit MACCS fingerprint."
)
@BuilderClass(builderClass = MaccsParameters.Builder.class)
@Beta
public class MaccsParameters implements DescriptorParameters {

    /**
     * Bit length used for MACCS vectors; 192 is three 64-bit words, so Utils splits it into
     * exactly three longs, and the 166 keys fit within it.
     */
    public static final int DEFAULT_MACCS_LENGTH = 192;
    
    public static interface ConstructMaccsGenerator {

        MaccsGenerator constructMaccsGenerator(final MaccsParameters parameters);
        
    }
    
    @Override
    public MaccsGenerator getDescriptorGenerator() {
        // Each call looks the service up and builds a new generator; this object keeps no
        // generator between calls.
        final ConstructMaccsGenerator c = ServiceUtil.loadService(ConstructMaccsGenerator.class, true);
        return c.constructMaccsGenerator(this);
    }
    
    public MaccsParameters(final Builder build) {
    }
    
    public MaccsParameters() {
    }
    
    @Beta
    public static class Builder implements ParameterBuilder<MaccsParameters> {
        public Builder() {
            
        }
        
        public Builder(final MaccsParameters parameters) {
        }
        
        @Override
        public MaccsParameters build() {
            // The builder holds no state, so every built instance is equivalent to new
            // MaccsParameters().
            return new MaccsParameters(this);
        }
        
    }
    
}
