package beldetia.naming;

import beldetia.naming.n2s.N2S;

/**
 * Entry of the naming engine for the modules outside it (name import, format recognition).
 */
public class Bridge {

    /**
     * Only static access; no instances.
     */
    private Bridge() {
    }

    /**
     * The name converters in the order they are asked, set up from the current naming options:
     * user and built-in dictionaries, CAS numbers, peptides, a web service if one is set, and the
     * systematic name parser.
     */
    public static Iterable<NameConverter> getNameConverters() {
        // The iteration order is the order in which the converters are asked.
        return N2S.getConverters();
    }
}
