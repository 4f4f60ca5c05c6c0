package com.beldetia.descriptors.fingerprints.ecfp;

import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.db.MDReaderFactory;
import com.beldetia.descriptors.db.MDTableReader;
import com.google.common.annotations.Beta;

/**
 * Reads stored ECFP descriptors.
 *
 */
@Beta
@SuppressWarnings({"rawtypes"})
public abstract class EcfpTableReader extends MDTableReader<BinaryVectorDescriptor> {

    // The implementation is found through service loading; canHandle decides whether a
    // configuration is accepted before createReader is called.
    public interface Factory extends MDReaderFactory {
        EcfpTableReader createReader(String xmlConfig);
    }

    // Narrows the return type so callers get an EcfpGenerator without a cast.
    @Override
    public abstract EcfpGenerator getDescriptorGenerator();

    /**
     * Creates a new {@code EcfpTableReader} with the given configuration
     * that loads {@code Ecfp} descriptors from the database
     * to in-memory storage.
     *
     * @param xmlConfig {@link String} with XML configuration
     * @return {@link EcfpTableReader}
     * @throws IllegalArgumentException in case of non valid
     * XML configuration
     */
    public static EcfpTableReader createNewReader(String xmlConfig) {
        // Loaded on every call, so every reader is created by whatever factory the service lookup
        // finds at that time.
        final Factory factory = ServiceUtil.loadService(Factory.class, true);
        if (factory.canHandle(xmlConfig)) {
            return factory.createReader(xmlConfig);
        } else {
            throw new IllegalArgumentException("Invalid XML configuration string!");
        }
    }
}
