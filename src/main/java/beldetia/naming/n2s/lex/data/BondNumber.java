package beldetia.naming.n2s.lex.data;

/**
 * A bond locant: the bond from a position to the next one ("2"), or to a given one ("4a(8a)").
 */
public class BondNumber extends Locant {

    private final SimpleLocant from;
    private final SimpleLocant to;

    public BondNumber(SimpleLocant from) {
        // A null other end means the bond to the next position.
        this(from, null);
    }

    public BondNumber(SimpleLocant from, SimpleLocant to) {
        this.from = from;
        this.to = to;
        // Value and primes come from the first end, so bond locants sort with plain positions.
        this.value = from.getValue();
        this.primes = from.getPrimes();
    }

    public SimpleLocant getFrom() {
        return from;
    }

    /** The other end, or null for the next position. */
    public SimpleLocant getTo() {
        return to;
    }

    @Override
    protected int getSortOrder() {
        return from.getSortOrder();
    }

    @Override
    public String toString() {
        // The "4a(8a)" form is written only when the other end is given.
        return to == null ? from.toString() : from + "(" + to + ")";
    }
}
