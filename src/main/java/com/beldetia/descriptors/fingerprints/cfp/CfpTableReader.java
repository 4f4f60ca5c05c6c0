/*
 * Abstract reader over descriptor tables of binary vector fingerprints. It is created from an XML
 * configuration by a loaded Factory service, and its generator is narrowed to CfpGenerator.
 */
package com.beldetia.descriptors.fingerprints.cfp;

import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.db.MDReaderFactory;
import com.beldetia.descriptors.db.MDTableReader;
import com.google.common.annotations.Beta;

@Beta
public abstract class CfpTableReader
extends MDTableReader<BinaryVectorDescriptor> {
    
    /**
     * canHandle is checked before createReader, so an unsupported configuration raises
     * IllegalArgumentException instead of reaching the factory.
     */
    public static CfpTableReader createNewReader(String xmlConfig) {
        Factory factory = ServiceUtil.loadService(Factory.class, true);
        if (factory.canHandle(xmlConfig)) {
            return factory.createReader(xmlConfig);
        } else {
            throw new IllegalArgumentException("Invalid XML configuration string!");
        }
    }    
    
    @Override
    public abstract CfpGenerator getDescriptorGenerator();
    
    
    public interface Factory 
    extends MDReaderFactory {
        
        CfpTableReader createReader(String xmlConfig);
        
    }
    
}
