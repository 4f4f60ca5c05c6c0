package com.beldetia.descriptors.db;

import com.google.common.annotations.Beta;

/**
 * Makes readers of stored descriptors from an XML configuration.
 */
@Beta
public interface MDReaderFactory {

    /** Whether the configuration is one this factory can make a reader for. */
    boolean canHandle(String xmlConfig);
}
