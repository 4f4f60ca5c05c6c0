package com.beldetia.descriptors.alignment;

import com.beldetia.descriptors.common.DescriptorParameters;
import com.beldetia.descriptors.common.DescriptorGenerator;
import com.google.common.annotations.Beta;

import java.util.Base64;

/**
 * Common part of the shape descriptor generators: the parameters, the byte array and text forms
 * of the descriptors, and equality by parameters. The generator itself is the guard object of
 * its descriptors and comparators.
 *
 * @param <D> the shape descriptor type
 * @param <P> the generator parameters
 */
@Beta
public abstract class AbstractShapeGenerator<D extends ShapeDescriptor, P extends DescriptorParameters>
        implements DescriptorGenerator<D> {

    private static final long serialVersionUID = 1L;

    /** Equality and hashing rest on these parameters. */
    protected final P parameters;

    protected AbstractShapeGenerator(P parameters) {
        this.parameters = parameters;
    }

    @Override
    public byte[] toByteArray(D desc) {
        return desc.toByteArray();
    }

    /** The serialized shape data in Base64. */
    @Override
    public String toString(D desc) {
        return Base64.getEncoder().encodeToString(desc.toByteArray());
    }

    /** Reads the Base64 form written by {@link #toString(ShapeDescriptor)}. */
    @Override
    public D fromString(String text) {
        // The trim accepts surrounding whitespace or a final newline. Any other non-Base64
        // character makes the decoder throw IllegalArgumentException.
        return fromByteArray(Base64.getDecoder().decode(text.trim()));
    }

    @Override
    public D getBareDescriptor(D descriptor) {
        return descriptor;
    }

    @Override
    public P getParameters() {
        return parameters;
    }

    @Override
    public Object getGuardObject() {
        // The guard is this generator, so guards match by the equality below: same class and equal
        // parameters.
        return this;
    }

    @Override
    public int hashCode() {
        // Depends on the parameters alone, like equals, so equal generators hash alike.
        return 31 + parameters.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // getClass rather than instanceof: two generator classes with equal parameters stay
        // unequal, and equals stays symmetric.
        return obj == this || (obj != null && obj.getClass() == getClass()
                && parameters.equals(((AbstractShapeGenerator<?, ?>) obj).parameters));
    }

    @Override
    public String toString() {
        return "Shape properties\n" + parameters;
    }
}
