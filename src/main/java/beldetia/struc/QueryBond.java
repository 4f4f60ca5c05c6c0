package beldetia.struc;

/**
 * Bond described by a SMARTS bond expression, e.g. "-,=" or "!:". Its type is the plain or
 * or-type the expression stands for, {@link MolBond#ANY} for other expressions.
 */
public class QueryBond extends MolBond {

    private static final long serialVersionUID = -3395310270014226812L;

    private String querystr;

    /**
     * Creates a query bond of the given SMARTS bond expression.
     */
    public QueryBond(MolAtom a1, MolAtom a2, String querystr) {
        super(a1, a2, typeOf(querystr));
        this.querystr = querystr;
    }

    /**
     * Returns the bond type matching a SMARTS bond expression.
     */
    static int typeOf(String s) {
        // A null expression stands for any bond.
        if (s == null) {
            return ANY;
        }
        // Spaces are removed first, so "- , =" matches "-,="; both orders of an or-pair give one
        // type, and negations such as "!:" give ANY.
        switch (s.replace(" ", "")) {
            case "-":
                return SINGLE;
            case "=":
                return DOUBLE;
            case "#":
                return TRIPLE;
            case ":":
                return AROMATIC;
            case "-,=":
            case "=,-":
                return SINGLE_OR_DOUBLE;
            case "-,:":
            case ":,-":
                return SINGLE_OR_AROMATIC;
            case "=,:":
            case ":,=":
                return DOUBLE_OR_AROMATIC;
            default:
                return ANY;
        }
    }

    @Override
    public String getQuerystr() {
        return querystr;
    }

    /**
     * Sets the SMARTS expression and the bond type it stands for.
     */
    public void setQuerystr(String s) {
        querystr = s;
        // The type follows every change of the expression; null gives ANY.
        setType(typeOf(s));
    }

    @Override
    public boolean isQuery() {
        return true;
    }
}
