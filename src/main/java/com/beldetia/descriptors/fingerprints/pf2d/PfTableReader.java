/*
 * Abstract reader of stored pharmacophore fingerprint tables. createNewReader loads a Factory
 * service, asks whether it accepts the XML configuration, and asks it for a reader only if so. A
 * rejected configuration raises IllegalArgumentException rather than returning null.
 */
package com.beldetia.descriptors.fingerprints.pf2d;

import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.FloatVectorDescriptor;
import com.beldetia.descriptors.db.MDReaderFactory;
import com.beldetia.descriptors.db.MDTableReader;
import com.google.common.annotations.Beta;

@Beta
public abstract class PfTableReader extends MDTableReader<FloatVectorDescriptor> {

    public static PfTableReader createNewReader(String xmlConfig) {
        Factory factory = ServiceUtil.loadService(Factory.class, true);
        if (factory.canHandle(xmlConfig)) {
            return factory.createReader(xmlConfig);
        } else {
            throw new IllegalArgumentException("Invalid XML configuration string!");
        }
    }

    @Override
    public abstract PfGenerator getDescriptorGenerator();

    /**
     * Service interface; canHandle, inherited from MDReaderFactory, must approve a config before
     * createReader is called with it.
     */
    public static interface Factory extends MDReaderFactory {

        PfTableReader createReader(String xmlConfig);
    }
}
