package beldetia.naming.n2s.lex.data;

/**
 * A token that is a part of the structure being named (a parent, a substituent, a fused
 * component), as opposed to separators, locants and multipliers.
 */
public abstract class Part extends Token {

    /**
     * For subclasses that have no name at construction.
     */
    protected Part() {
    }

    protected Part(String name) {
        super(name);
    }
}
