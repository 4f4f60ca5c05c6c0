package beldetia.naming.n2s.lex.data;

/**
 * One token of a lexed name: a word part, a separator, a locant list, a bracket ... Its name is
 * the text it was read from.
 */
public class Token {

    public String name;
    private int position;

    public Token() {
    }

    public Token(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The meaning of the token; for plain tokens their text. */
    public String getValue() {
        return name;
    }

    /** The kind of the token within its class (0 for plain word tokens). */
    public int getType() {
        return 0;
    }

    public String getTypeInString() {
        return getClass().getSimpleName();
    }

    /** Whether the token was read from exactly this text. */
    public boolean is(String text) {
        // Compares the read text, not the value. Subclasses such as structure words give a
        // different value, so is and isVal can differ.
        return text.equals(name);
    }

    /** Whether the token means exactly this value. */
    public boolean isVal(String value) {
        // Uses the overridden value, e.g. the structure text of a structure word.
        return value.equals(getValue());
    }

    /** Sets the 1-based position of the token in the name. */
    public void setPosition(int position) {
        // Stored as given; nothing here checks that it is 1-based.
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return name;
    }
}
