package beldetia.naming.n2s.lex.data;

/**
 * Indicated hydrogen, e.g. "2H" or "1H,3H".
 */
public class Hydro extends Token {

    private final LocantList locants;

    public Hydro(LocantList locants) {
        // The name is the list's text followed by "H".
        super(locants + "H");
        this.locants = locants;
    }

}
