package beldetia.marvin.io.formats.peptide;

/**
 * The amino acid names the peptide import accepts: the standard one letter codes, and the three
 * letter codes with "Try" as another name of tryptophan (as the amino acid dictionary has them).
 */
public class AminoAcidSource extends BasicAminoAcidSource {

    private static final AminoAcidSource INSTANCE = new AminoAcidSource();

    protected AminoAcidSource() {
    }

    public static AminoAcidSource getInstance() {
        return INSTANCE;
    }

    /** The one letter names accepted on import. */
    public String[] getImportNamesWithOneLetter() {
        // A copy, so callers cannot change the shared array that the other lists are built from.
        return ONE.clone();
    }

    /** The three letter names accepted on import. */
    public String[] getImportNamesWithThreeLetters() {
        // Gives the twenty codes in ONE's order plus "Try" at index 20, which has no one letter
        // code at the same index.
        String[] r = java.util.Arrays.copyOf(THREE, THREE.length + 1);
        r[THREE.length] = "Try";
        return r;
    }
}
