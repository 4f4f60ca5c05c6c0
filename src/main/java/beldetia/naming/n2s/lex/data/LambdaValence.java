package beldetia.naming.n2s.lex.data;

/**
 * A lambda convention valence without position, e.g. "λ5".
 */
public class LambdaValence extends Locant {

    public LambdaValence(int valence) {
        this.value = valence;
    }

    public int getValence() {
        return value;
    }

    @Override
    protected int getSortOrder() {
        // Sorted by the valence itself, as it has no position.
        return value;
    }

    @Override
    public String toString() {
        // Example: 5 gives "λ5".
        return "\u03bb" + value;
    }
}
