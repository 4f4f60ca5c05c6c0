package com.beldetia.descriptors.common;

import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * Represents a DescriptorSerializer. Basic function is 
 * to conver descriptors to textualand binary representations.
 * 
 * @see Descriptor
 * @param <B> The descriptor subclass serialized by this serializer.
 * 
 */
@Beta
public interface DescriptorSerializer<B extends Descriptor> extends Serializable, Guarded{

	/**
	 * Converts the given descriptor int to it's binary representation.
	 * @param desc The descriptor to convert.
	 * @return The binary representation of the given descriptor.
	 */
	byte[] toByteArray(B desc);

	/**
	 * Converts the given descriptor to it's textual representation.
	 * @param desc The descriptor to convert.
	 * @return The textual representation of the given descriptor.
	 */
	String toString(B desc);

	/**
	 * Constructs a {@link Descriptor} from the given text.
	 * @param text The text to construct a descriptor from.
	 * @return The descriptor from the given text.
	 */
	B fromString(String text);

	/**
	 * Constructs a {@link Descriptor} from the given byte[].
	 * @param bytes The array to construct a descriptor from.
	 * @return The descriptor from the given bytes.
	 */
	B fromByteArray(byte[] bytes);
	
	
	/**
	 * Checks whether the given DescriptorSerializer yields the equivalent vectors as this one. 
	 * Shall not be used for a serialization test. The suggested implementation 
	 * is that the method shall return true for identical instances, and false in all other cases 
	 * when the given instance is not of the same class.
	 * 
	 * Apriory comparision shall detect the following attributes (or worse, should have the
	 * same effect as the most generic equals with trivial recognition of reference identity) :
	 * 
	 * * parameters 
	 * @param other The DescriptorSerializer to compare with this instance.
	 * @return true if the given DescriptorSerializer is instance is equivalent to this one.
	 */
	boolean serializerIsEqualWith(DescriptorSerializer other);

}
