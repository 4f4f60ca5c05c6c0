package beldetia.naming.n2s.lex.data;

/**
 * A plain position number ("2", "4'", "3a" folded to 301), a Greek letter position (α, β, γ, ω
 * kept just below Integer.MAX_VALUE so they sort after numbers), an ortho/meta/para position,
 * or a number with an α/β face ("3α").
 */
public class SimpleLocant extends Locant {

    /**
     * The Greek letters take the top four int values, so they sort after every number; ω is
     * Integer.MAX_VALUE itself.
     */
    public static final SimpleLocant Alpha = new SimpleLocant(Integer.MAX_VALUE - 3);
    public static final SimpleLocant Beta = new SimpleLocant(Integer.MAX_VALUE - 2);
    public static final SimpleLocant Gamma = new SimpleLocant(Integer.MAX_VALUE - 1);
    public static final SimpleLocant One = new SimpleLocant(1);
    public static final SimpleLocant Three = new SimpleLocant(3);
    /** "per" (all positions), as in perfluoro. */
    public static final Locant Per = new SimpleLocant(0);

    private boolean orthoMetaPara;
    /** 'a' for α, 'b' for β, 0 for none */
    private char face;

    public SimpleLocant(int value) {
        this.value = value;
    }

    public SimpleLocant(int value, int primes) {
        this.value = value;
        this.primes = primes;
    }

    /** An ortho (2), meta (3) or para (4) position when the flag is set. */
    public SimpleLocant(int value, boolean orthoMetaPara) {
        this.value = value;
        this.orthoMetaPara = orthoMetaPara;
    }

    /** A position with a face: 'a' for α, 'b' for β. */
    public SimpleLocant(int value, char face) {
        this.value = value;
        this.face = face;
    }

    @Override
    protected int getSortOrder() {
        return value;
    }

    @Override
    public boolean isGreekLetter() {
        // True for α, β, γ and ω, which are the top four values.
        return value >= Integer.MAX_VALUE - 3;
    }

    @Override
    public boolean isEquivalentToBeta() {
        // Only β matches; α, γ and ω do not.
        return value == Integer.MAX_VALUE - 2;
    }

    @Override
    public boolean isSimpleNumber() {
        // Per is excluded by identity, so a separately built SimpleLocant(0) still counts as a
        // simple number.
        return !isGreekLetter() && face == 0 && this != Per;
    }

    @Override
    public boolean isOne() {
        // A primed one (1') does not count as one.
        return value == 1 && primes == 0;
    }

    @Override
    public boolean isOrthoMetaPara() {
        return orthoMetaPara;
    }

    @Override
    public boolean isNumGreekLocant() {
        return face != 0;
    }

    /** A position with a face becomes an α/β stereo descriptor of that position. */
    @Override
    public StereoNumber toStereoNumber() {
        // The descriptor's position is a new locant with the same value and primes, without the
        // face or ortho/meta/para flag: "3α" becomes position 3 with descriptor α.
        return face == 0 ? null : new StereoNumber(new SimpleLocant(value, primes), face, false);
    }

    @Override
    public String toString() {
        if (this == Per) {
            return "per";
        }
        // Positions 2, 3 and 4 print as o, m and p; other values with the flag fall through to
        // digits.
        if (orthoMetaPara && value >= 2 && value <= 4) {
            return String.valueOf("omp".charAt(value - 2));
        }
        String s;
        // The distance from Integer.MAX_VALUE picks the Greek letter.
        switch (Integer.MAX_VALUE - value) {
            case 3: s = "\u03b1"; break;
            case 2: s = "\u03b2"; break;
            case 1: s = "\u03b3"; break;
            case 0: s = "\u03c9"; break;
            default:
                // A remainder of 1 to 26 after hundreds is a letter: 301 gives "3a", 826 gives
                // "8z". Multiples of 100 and remainders from 27 print as plain numbers: 300 gives
                // "300", 5 gives "5".
                s = value >= 100 && value % 100 != 0 && value % 100 < 27
                        ? value / 100 + String.valueOf((char) ('a' + value % 100 - 1)) : String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder(s);
        // Primes follow the letter: 301 with one prime gives "3a'".
        for (int i = 0; i < primes; i++) {
            sb.append('\'');
        }
        if (face != 0) {
            // Any face other than 'a' is written as β.
            sb.append(face == 'a' ? '\u03b1' : '\u03b2');
        }
        return sb.toString();
    }
}
