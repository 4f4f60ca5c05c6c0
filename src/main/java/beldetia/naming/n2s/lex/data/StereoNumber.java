package beldetia.naming.n2s.lex.data;

/**
 * A stereo descriptor, with or without its position: R, S, r, s, E, Z, R/S combinations ('?'),
 * E/Z combinations ('\u203d'), α/β faces ('a', 'b'), P and M (axial), D, L and DL, cis and trans,
 * exo and endo. The descriptor is kept as a code: {@link #EXO} ... {@link #M} for the named
 * ones, the letter itself for the others.
 */
public class StereoNumber extends Locant {

    /**
     * Codes 1 to 9 lie below every character stored as a descriptor ('?' is 63, letters higher),
     * so codes and letters never clash.
     */
    public static final int EXO = 1;
    public static final int ENDO = 2;
    public static final int L = 3;
    public static final int D = 4;
    public static final int DL = 5;
    public static final int CIS = 6;
    public static final int TRANS = 7;
    public static final int P_CODE = 8;
    public static final int M_CODE = 9;

    /**
     * These instances are shared, so setExtraCis or setExtraTrans on one would change every use.
     */
    public static final Locant S = new StereoNumber(null, 'S');
    public static final Locant P = new StereoNumber(null, P_CODE);
    public static final Locant M = new StereoNumber(null, M_CODE);
    public static final Locant cis = new StereoNumber(null, CIS);
    public static final Locant trans = new StereoNumber(null, TRANS);

    private final Locant locant;
    private final int stereo;
    private boolean relative;
    private boolean empty;
    /** 0, CIS or TRANS written after the descriptor ("R-cis") */
    private int extra;

    /**
     * @param locant the position, or null
     * @param stereo the descriptor code or letter
     */
    public StereoNumber(Locant locant, int stereo) {
        this.locant = locant;
        this.stereo = stereo;
        // Value and primes come from the position, 0 without one.
        this.value = locant == null ? 0 : locant.getValue();
        this.primes = locant == null ? 0 : locant.getPrimes();
    }

    public StereoNumber(Locant locant, char stereo, boolean relative) {
        // The character is kept as its code: 'R' is stored as 82.
        this(locant, (int) stereo);
        this.relative = relative;
    }

    /** A descriptor without position (D, L, DL ...). */
    public StereoNumber(int stereo) {
        this(null, stereo);
    }

    /**
     * @param empty true if no number was written (the position 1 stands in)
     */
    public StereoNumber(int num, char stereo, boolean relative, boolean empty) {
        // With empty set, the position is not written by toString and isEmpty is true.
        this(new SimpleLocant(num), stereo, relative);
        this.empty = empty;
    }

    /** "cis", "trans", "exo" or "endo" at a position. */
    public StereoNumber(int num, String descriptor) {
        this(new SimpleLocant(num), code(descriptor));
    }

    private static int code(String descriptor) {
        switch (descriptor) {
            case "exo": return EXO;
            case "endo": return ENDO;
            case "cis": return CIS;
            case "trans": return TRANS;
            // Matching is case-sensitive: "Cis" throws.
            default: throw new IllegalArgumentException("Unknown stereo descriptor: " + descriptor);
        }
    }

    public Locant getLocant() {
        return locant;
    }

    public boolean hasLocant() {
        return locant != null;
    }

    public int getStereoData() {
        return stereo;
    }

    public boolean isCisOrTrans() {
        return stereo == CIS || stereo == TRANS;
    }

    public boolean isDLconfiguration() {
        return stereo == D || stereo == L || stereo == DL;
    }

    public void setExtraCis() {
        extra = CIS;
    }

    public void setExtraTrans() {
        extra = TRANS;
    }

    /** The same descriptor at the given position. */
    public StereoNumber withLocant(SimpleLocant l) {
        // The copy keeps relative and extra but not empty, so its position is written.
        StereoNumber res = new StereoNumber(l, stereo);
        res.relative = relative;
        res.extra = extra;
        return res;
    }

    @Override
    boolean isCis() {
        // A trailing "-cis" makes the descriptor count as cis as well: "R-cis" is cis.
        return stereo == CIS || extra == CIS;
    }

    @Override
    boolean isTrans() {
        return stereo == TRANS || extra == TRANS;
    }

    @Override
    public boolean isStereo() {
        return true;
    }

    @Override
    public boolean isEZStereo() {
        // '‽' marks an E/Z combination.
        return stereo == 'E' || stereo == 'Z' || stereo == '\u203d';
    }

    @Override
    public boolean isEmpty() {
        // Empty also when a position object exists but no number was written.
        return empty || locant == null;
    }

    @Override
    public StereoNumber toStereoNumber() {
        return this;
    }

    @Override
    protected int getSortOrder() {
        // Without a position it sorts as 0.
        return locant == null ? 0 : locant.getSortOrder();
    }

    @Override
    public String toString() {
        String d;
        switch (stereo) {
            case EXO: d = "exo"; break;
            case ENDO: d = "endo"; break;
            case L: d = "L"; break;
            case D: d = "D"; break;
            case DL: d = "DL"; break;
            case CIS: d = "cis"; break;
            case TRANS: d = "trans"; break;
            case P_CODE: d = "P"; break;
            case M_CODE: d = "M"; break;
            // '?' prints as "RS", '‽' as "EZ", 'a' and 'b' as Greek letters; other characters
            // print as themselves.
            case '?': d = "RS"; break;
            case '\u203d': d = "EZ"; break;
            case 'a': d = "\u03b1"; break;
            case 'b': d = "\u03b2"; break;
            default: d = String.valueOf((char) stereo);
        }
        String pos = locant == null || empty ? "" : locant.toString();
        // Example: position 2, 'R', relative, extra CIS gives "2R*-cis".
        return pos + d + (relative ? "*" : "") + (extra == CIS ? "-cis" : extra == TRANS ? "-trans" : "");
    }
}
