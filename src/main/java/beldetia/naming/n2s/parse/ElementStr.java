package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.RomanNumber;
import beldetia.naming.n2s.lex.data.Str;

/**
 * The name of a chemical element in a name ("iron", "sodium"), with the oxidation state that
 * may follow it ("iron(III)").
 */
public class ElementStr extends Str {

    private final int atno;
    private RomanNumber oxidationState;

    /**
     * The element is fixed at construction. The oxidation state can be set afterwards.
     */
    public ElementStr(String name, int atno) {
        super(name);
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }

    /**
     * Passing null clears the oxidation state.
     */
    public void setOxidationState(RomanNumber r) {
        oxidationState = r;
    }

}
