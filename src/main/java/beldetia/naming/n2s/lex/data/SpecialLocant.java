package beldetia.naming.n2s.lex.data;

/**
 * Positional prefixes without numbers: sym-, asym-, vic- and n- (normal, unbranched).
 */
public class SpecialLocant extends Locant {

    public static final Locant sym = new SpecialLocant("sym");
    public static final Locant asym = new SpecialLocant("asym");
    public static final Locant vicinal = new SpecialLocant("vic");
    public static final Locant n = new SpecialLocant("n");

    private final String text;

    /**
     * The private constructor means only these four instances exist.
     */
    private SpecialLocant(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality; hashCode from the text stays consistent with it, since each text has
        // one instance.
        return this == o;
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
