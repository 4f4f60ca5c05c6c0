package beldetia.marvin.io.formats.peptide;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The twenty standard amino acids by their one and three letter codes (in the same order).
 */
public class BasicAminoAcidSource {

    private static final BasicAminoAcidSource INSTANCE = new BasicAminoAcidSource();

    /**
     * ONE and THREE must keep the same length and order: index i of each names the same amino
     * acid. The subclass reads both arrays directly.
     */
    static final String[] ONE = {
        "A", "R", "N", "D", "C", "Q", "E", "G", "H", "I", "L", "K", "M", "F", "P", "S", "T", "W", "Y", "V"
    };
    static final String[] THREE = {
        "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile",
        "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"
    };

    protected BasicAminoAcidSource() {
    }

    public static BasicAminoAcidSource getInstance() {
        return INSTANCE;
    }

    /** The three letter codes of the standard amino acids. */
    public List<String> getAminoAcid3Letter() {
        // Arrays.asList writes through to the shared array, so only an unmodifiable view is handed
        // out.
        return Collections.unmodifiableList(Arrays.asList(THREE));
    }

    /** The one letter codes of the standard amino acids. */
    public List<String> getAminoAcid1Letter() {
        return Collections.unmodifiableList(Arrays.asList(ONE));
    }
}
