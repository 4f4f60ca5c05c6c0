package beldetia.naming.n2s.lex.data;

/**
 * A position with a non-standard valence (lambda convention), e.g. "1λ4".
 */
public class NonStdValenceLocant extends Locant {

    private final int valence;

    public NonStdValenceLocant(int value, int primes, int valence) {
        this.value = value;
        this.primes = primes;
        this.valence = valence;
    }

    public int getValence() {
        return valence;
    }

    @Override
    protected int getSortOrder() {
        // Sorted by position only; the valence takes no part.
        return value;
    }

    @Override
    public String toString() {
        // At most five primes are written: value 1, no primes, valence 4 gives "1λ4".
        return value + "'''''".substring(0, Math.min(primes, 5)) + "\u03bb" + valence;
    }
}
