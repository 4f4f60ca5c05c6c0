package com.beldetia.descriptors.db;

import com.beldetia.descriptors.common.Descriptor;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.google.common.annotations.Beta;

/**
 * Reads descriptors stored in a database table into memory.
 *
 * @param <D> the descriptor type
 */
@Beta
public abstract class MDTableReader<D extends Descriptor> {

    /** The generator of the stored descriptors (their parameters, serializer and comparators). */
    public abstract DescriptorGenerator<D> getDescriptorGenerator();
}
