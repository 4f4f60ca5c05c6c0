package beldetia.naming.n2s.lex.data;

/**
 * A multiplying or chain length word ("di", "tetrakis", "pent", "undeca"), with its number.
 */
public class Number extends Token {

    /** The numeral system of the word. */
    public enum Type {
        /** di, tri, tetra, penta ... and bis, tris, tetrakis */
        GREEK,
        /** mono, bi, ter, quater, nona, undeca ... */
        LATIN,
        /** a number written with digits */
        DIGIT
    }

    /**
     * Example: "tetrakis" has data 4 and type GREEK.
     */
    private final int data;
    private final Type type;

    public Number(String name, int data, Type type) {
        super(name);
        this.data = data;
        this.type = type;
    }

    /** The number the word stands for. */
    public int getData() {
        return data;
    }

    public Type getNumberType() {
        return type;
    }
}
