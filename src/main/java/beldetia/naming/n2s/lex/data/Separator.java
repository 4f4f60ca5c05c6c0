/*
 * A separator token whose single-character text serves as its name, value and data. Its type code
 * is SPACE or DASH for those two characters and NOT_SET for anything else, such as a comma.
 */
package beldetia.naming.n2s.lex.data;

public class Separator extends Token {
    public static final int NOT_SET = -1;
    public static final int DASH = 2;
    public static final int SPACE = 3;

    /**
     * One comma instance is shared, while space() and dash() return a new separator on each call.
     */
    public static final Separator comma = new Separator(',');

    public static final Separator space() {
        return new Separator(' ');
    }

    public static final Separator dash() {
        return new Separator('-');
    }

    private int type = NOT_SET;

    public Separator(char c) {
        this.name = (c + "");
        if (c == ' ') {
            this.type = SPACE;
        } else if (c == '-') {
            this.type = DASH;
        } else
            this.type = NOT_SET;
    }

    public String getData() {
        return this.name;
    }

    /**
     * Replaces the text only; the type code set by the constructor stays as it was.
     */
    public void setData(String separator) {
        this.name = separator;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public int getType() {
        return this.type;
    }
}
