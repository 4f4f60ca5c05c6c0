package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;

/**
 * A hetero atom prefix of a name ("oxa", "az", "thi"): the element it puts into a ring or chain
 * and, once known, its locant there.
 */
public class HeteroAtomStr extends Str {

    private final int atno;

    /**
     * The element is fixed here. The position is given later by RevolutionParser.setLocants.
     */
    public HeteroAtomStr(String name, int atno) {
        super(name);
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }
}
