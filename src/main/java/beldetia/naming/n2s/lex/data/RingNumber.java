package beldetia.naming.n2s.lex.data;

/**
 * A number of von Baeyer ring nomenclature: a bridge length, with the superscript atom
 * positions of a secondary bridge ("1^5", "3^{2,7}"), e.g. bicyclo[3.1.1], tricyclo[3.3.1.1^{3,7}].
 */
public class RingNumber extends Locant {

    private final int sup1;
    private final int sup2;

    public RingNumber(int value) {
        // -1 marks a missing superscript.
        this(value, -1, -1);
    }

    public RingNumber(int value, int sup1) {
        this(value, sup1, -1);
    }

    public RingNumber(int value, int sup1, int sup2) {
        this.value = value;
        this.sup1 = sup1;
        this.sup2 = sup2;
    }

    @Override
    public String toString() {
        // One superscript gives "1^5"; two give "1^(3,7)", with round brackets.
        return value + (sup1 < 0 ? "" : "^" + (sup2 < 0 ? String.valueOf(sup1) : "(" + sup1 + "," + sup2 + ")"));
    }
}
