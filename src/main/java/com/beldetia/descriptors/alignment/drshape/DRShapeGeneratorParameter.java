package com.beldetia.descriptors.alignment.drshape;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.annotations.Parametrized;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.descriptors.alignment.AtomTyping;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.annotations.Beta;

/**
 * Parameters of the distance range assisted 3D shape descriptor: how the atoms of the shape are coloured.
 */
@Description(shortName = "DRShape", name = "Distance range assisted 3D shape",
        description = "3D shape of the molecule with coloured atoms and the distance ranges of the atom colours, compared by 3D alignment.")
@BuilderClass(builderClass = DRShapeGeneratorParameter.Builder.class)
@Beta
public final class DRShapeGeneratorParameter implements DescriptorParameters {

    private static final long serialVersionUID = 1L;

    public static final AtomTyping DEFAULT_ATOM_TYPING = AtomTyping.DREIDING_ATOM_TYPES;

    private final AtomTyping atomTyping;

    /**
     * atomTyping is never null: the default is set, and the builder rejects null.
     */
    private DRShapeGeneratorParameter(Builder builder) {
        this.atomTyping = builder.atomTyping;
    }

    /** The default parameters: Dreiding atom types. */
    public DRShapeGeneratorParameter() {
        // Built from a fresh builder, so the default is kept in one place, DEFAULT_ATOM_TYPING.
        this(new Builder());
    }

    public AtomTyping getAtomTyping() {
        return atomTyping;
    }

    @Override
    public DRShapeGenerator getDescriptorGenerator() {
        // Returns a new generator on each call.
        return new DRShapeGenerator(this);
    }

    @Override
    public boolean equals(Object o) {
        // == is enough for enum constants. instanceof fits because the class is final, so equals
        // stays symmetric.
        return o instanceof DRShapeGeneratorParameter && ((DRShapeGeneratorParameter) o).atomTyping == atomTyping;
    }

    @Override
    public int hashCode() {
        // Depends only on the atom typing, like equals.
        return atomTyping.hashCode();
    }

    @Override
    public String toString() {
        return "Atom typing for shape:" + atomTyping;
    }

    @Parametrized
    @Beta
    public static class Builder implements ParameterBuilder<DRShapeGeneratorParameter> {

        @Parameter(order = 1)
        @Description(shortName = "AtomTyping", name = "Atom typing", description = "How the atoms of the shape are coloured.")
        private AtomTyping atomTyping = DEFAULT_ATOM_TYPING;

        public Builder() {
        }

        /**
         * Starts from an existing parameter set, so a single setting can be changed and a new set
         * built.
         */
        public Builder(DRShapeGeneratorParameter parameters) {
            atomTyping = parameters.atomTyping;
        }

        public Builder atomTyping(AtomTyping atomTyping) {
            // Rejecting null keeps equals, hashCode and toString free of a null typing.
            if (atomTyping == null) {
                throw new IllegalArgumentException("Atom typing must be given.");
            }
            this.atomTyping = atomTyping;
            return this;
        }

        @Override
        public DRShapeGeneratorParameter build() {
            return new DRShapeGeneratorParameter(this);
        }
    }
}
