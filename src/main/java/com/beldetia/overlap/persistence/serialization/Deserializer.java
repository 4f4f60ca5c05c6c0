package com.beldetia.overlap.persistence.serialization;

import com.beldetia.calculations.common.SubProgressObserver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Reads an object back from a stream; written into the stream ahead of the data it reads, so the
 * stream tells how to read itself.
 *
 * @param <T> the type read
 */
public interface Deserializer<T> extends Serializable {

    /** The type of the objects read. */
    Class<T> getDeserializedType();

    /** Reads the object, reporting progress. */
    T deserialize(ObjectInputStream ois, SubProgressObserver po) throws IOException, ClassNotFoundException;
}
