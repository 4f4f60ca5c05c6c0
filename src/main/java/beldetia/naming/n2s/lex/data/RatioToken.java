package beldetia.naming.n2s.lex.data;

/**
 * The ratio of the parts of a mixture, e.g. "(1:1)"; an unknown part is -1 ("(1:?)").
 */
public class RatioToken extends Token {

    private final int first;
    private final int second;

    public RatioToken(int first, int second) {
        // An unknown (negative) second part is written "?": (1, -1) gives "(1:?)". The first part
        // is always written in digits.
        super("(" + first + ":" + (second < 0 ? "?" : String.valueOf(second)) + ")");
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
