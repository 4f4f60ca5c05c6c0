package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Generates {@link MarkushDescriptor}s: the Markush screen data of a target structure, kept in
 * the descriptor (which has no text form, so no strings are returned).
 */
public class MarkushDescriptorGenerator extends MDGenerator {

    @Override
    public String[] generate(Molecule m, MolecularDescriptor md) throws MDGeneratorException {
        // Any other descriptor type fails with a checked exception that names the type, rather
        // than a ClassCastException.
        if (!(md instanceof MarkushDescriptor)) {
            throw new MDGeneratorException("Markush descriptor generator got " + md.getClass().getSimpleName() + ".");
        }
        ((MarkushDescriptor) md).generateTargetDescriptor(m);
        // Returns an empty array, not null, so callers can loop over the result without a null
        // check.
        return new String[0];
    }
}
