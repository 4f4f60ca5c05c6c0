package beldetia.naming.n2s.lex.data;

/**
 * A pair of positions taken together, e.g. "6:6" of a ring assembly, or the two positions of a
 * stereo descriptor.
 */
public class ComplexLocant extends Locant {

    private final SimpleLocant first;
    private final SimpleLocant second;

    public ComplexLocant(SimpleLocant first, SimpleLocant second) {
        this.first = first;
        this.second = second;
        // Value, primes and sort order come from the first position only, so "6:6" and "6:1" sort
        // alike.
        this.value = first.getValue();
        this.primes = first.getPrimes();
    }

    public SimpleLocant getFirstLocant() {
        return first;
    }

    public SimpleLocant getSecondLocant() {
        return second;
    }

    @Override
    protected int getSortOrder() {
        return first.getSortOrder();
    }

    @Override
    public String toString() {
        // Example: positions 6 and 6 give "6:6".
        return first + ":" + second;
    }
}
