package beldetia.descriptors;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

/**
 * Generates a descriptor of a named kind for molecules, one at a time. The kind "CF" (chemical
 * hashed fingerprint) takes the parameters "Length" (bits, a multiple of 32), "BondCount" (the
 * longest path in bonds) and "BitCount" (bits set per path); a standardizer, when given, is
 * applied to a copy of each molecule first.
 */
public class DescriptorGenerator {

    private final String kind;
    private int length = 1024;
    private int bondCount = 7;
    /**
     * Defaults are 1024 bits, 7 bonds and 2 bits per path. The bit count differs from the
     * CFParameters default of 3.
     */
    private int bitCount = 2;
    private Standardizer standardizer;
    private int[] result;

    /**
     * @throws MDGeneratorException for a descriptor kind other than "CF"
     */
    public DescriptorGenerator(String kind) throws MDGeneratorException {
        if (!"CF".equalsIgnoreCase(kind)) {
            throw new MDGeneratorException("Unsupported descriptor kind: " + kind);
        }
        // The kind is kept as given, in its original case, and only used in messages.
        this.kind = kind;
    }

    /**
     * Sets a parameter of the descriptor.
     *
     * @throws MDGeneratorException for an unknown parameter or a value that is not a positive number
     */
    public void setParameter(String name, String value) throws MDGeneratorException {
        int v;
        try {
            v = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new MDGeneratorException("Bad value of " + name + ": " + value, e);
        }
        // Zero and negative values are rejected for every parameter. Length must also be a
        // multiple of 32.
        if (v <= 0) {
            throw new MDGeneratorException("Bad value of " + name + ": " + value);
        }
        // Names match case-insensitively. The value is checked before the name, so an unknown name
        // with a bad value is reported as a bad value.
        if (name.equalsIgnoreCase("Length")) {
            if (v % 32 != 0) {
                throw new MDGeneratorException("Fingerprint length must be a multiple of 32: " + v);
            }
            length = v;
        } else if (name.equalsIgnoreCase("BondCount")) {
            bondCount = v;
        } else if (name.equalsIgnoreCase("BitCount")) {
            bitCount = v;
        } else {
            throw new MDGeneratorException("Unknown " + kind + " parameter: " + name);
        }
    }

    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /** Generates the descriptor of the molecule; read it with {@link #getAsIntArray()}. */
    public void generate(Molecule mol) throws MDGeneratorException {
        Molecule m = mol;
        if (standardizer != null) {
            // The standardizer works on a clone, so the caller's molecule is never changed. Only
            // RuntimeException is wrapped.
            m = mol.cloneMolecule();
            try {
                standardizer.standardize(m);
            } catch (RuntimeException e) {
                throw new MDGeneratorException("Standardization failed: " + e.getMessage(), e);
            }
        }
        // The argument order is size in ints, then bits per path, then bonds. Example: 1024 bits
        // give 32 ints.
        result = new MolHandler(m).generateFingerprintInInts(length / 32, bitCount, bondCount);
    }

    /** The descriptor generated last, as ints. */
    public int[] getAsIntArray() {
        if (result == null) {
            throw new IllegalStateException("No descriptor generated yet.");
        }
        // A copy is returned so callers cannot alter the stored result. After a failed generate
        // the previous result is still returned.
        return result.clone();
    }
}
