package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MolHandler;

/**
 * Generates {@link ReactionFingerprint}s: the chemical hashed fingerprints (path length and bits
 * per pattern from {@link RFParameters}) of the reactants and of the products, each of the
 * fingerprint's full length and folded in two, fill the reactant and product halves.
 */
public class RFGenerator extends MDGenerator {

    private boolean reactionMappingIncomplete;

    @Override
    public String[] generate(Molecule m, MolecularDescriptor md) throws MDGeneratorException {
        if (!(m instanceof RxnMolecule)) {
            throw new MDGeneratorException("Reaction fingerprint needs a reaction.");
        }
        RxnMolecule rxn = (RxnMolecule) m;
        RFParameters p = (RFParameters) md.getParameters();
        // The length is in bits and the fingerprint is built as ints, with each side getting half
        // of them. For example, 1024 bits gives ints = 32 and half = 16.
        int ints = p.getLength() / 32;
        int half = ints / 2;
        // The flag is reset on every call, so it reports only the reaction generated last.
        reactionMappingIncomplete = false;
        int[] fp = new int[ints];
        for (int side = 0; side < 2; side++) {
            int n = side == 0 ? rxn.getReactantCount() : rxn.getProductCount();
            for (int i = 0; i < n; i++) {
                Molecule c = side == 0 ? rxn.getReactant(i) : rxn.getProduct(i);
                if (p.getEnableStandardization()) {
                    c = p.standardize(c);
                }
                // The OR makes any reactant or product with an unmapped atom set the flag. When
                // standardization is on, the standardized structure is the one checked.
                reactionMappingIncomplete |= hasUnmappedAtom(c);
                int[] cf = new MolHandler(c).generateFingerprintInInts(ints, p.getBitCount(), p.getBondCount());
                for (int k = 0; k < ints; k++) {
                    // Each component's full-length fingerprint is folded into its side's half.
                    // With half = 16, int 3 and int 19 of a reactant both go into fp[3], and those
                    // of a product into fp[19].
                    fp[side * half + k % half] |= cf[k];
                }
            }
        }
        ((ReactionFingerprint) md).setFingerprint(fp);
        // Nothing is returned as text; the result is stored in md.
        return new String[0];
    }

    /** True if the last reaction had heavy atoms without atom maps. */
    public boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }

    private static boolean hasUnmappedAtom(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Hydrogens (atomic number 1) are not checked. An atom map of 0 counts as unmapped.
            if (a.getAtno() != 1 && a.getAtomMap() == 0) {
                return true;
            }
        }
        return false;
    }
}
