package com.beldetia.descriptors.alignment;

import com.beldetia.apidiscovery.annotations.Description;

/**
 * How the atoms of a shape are coloured; only atoms of matching colours overlap in the
 * alignment. Each typing maps to one colouring scheme of the alignment module.
 */
public enum AtomTyping {

    @Description(shortName = "Chemical", name = "Chemical atom types", description = "Atoms are coloured by their atom types.")
    CHEMICAL_ATOM_TYPES,

    @Description(shortName = "Dreiding", name = "Dreiding atom types", description = "Atoms are coloured by extended (force field) atom types.")
    DREIDING_ATOM_TYPES,

    @Description(shortName = "Pharmacophore", name = "Pharmacophore types", description = "Atoms are coloured by pharmacophore features.")
    PHARMACOPHORE,

    /**
     * With one colour every atom may overlap every other, so the score reflects the shape alone.
     */
    @Description(shortName = "Uniform", name = "Uniform", description = "Every atom has the same colour: pure shape.")
    UNIFORM
}
