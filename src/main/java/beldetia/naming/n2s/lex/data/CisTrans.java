package beldetia.naming.n2s.lex.data;

/**
 * Relative configuration of two positions, e.g. "1,2-cis".
 */
public class CisTrans extends Locant {

    private final boolean cis;
    private final Locant first;
    private final Locant second;

    public CisTrans(boolean cis, Locant first, Locant second) {
        this.cis = cis;
        this.first = first;
        this.second = second;
        // Sorted by the first position; the second takes no part in value or primes.
        this.value = first.getValue();
    }

    public Locant getFirst() {
        return first;
    }

    public Locant getSecond() {
        return second;
    }

    @Override
    boolean isCis() {
        return cis;
    }

    @Override
    boolean isTrans() {
        return !cis;
    }

    @Override
    public boolean isStereo() {
        return true;
    }

    @Override
    public String toString() {
        // Example: cis with positions 1 and 2 gives "1,2-cis".
        return first + "," + second + "-" + (cis ? "cis" : "trans");
    }
}
