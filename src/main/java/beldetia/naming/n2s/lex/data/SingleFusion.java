/*
 * Holds one fusion bond entry made of two numbers and a lower-case letter. Upper-case letters are
 * shifted down, and α and β map to a and b, so toString gives forms like "[1,2-b]".
 */
package beldetia.naming.n2s.lex.data;

public class SingleFusion {
    private final int first;
    private final int second;
    private final char letter;

    public SingleFusion(int first, int second, char letter) {
        if (letter >= 'A' && letter <= 'Z') {
            letter += 'a' - 'A';
        }
        switch (letter) {
            case 'α':
                letter = 'a';
                break;
            case 'β':
                letter = 'b';
                break;
        }
        // Checked only when assertions are enabled; otherwise any other character is stored as is.
        assert letter >= 'a' && letter <= 'z';
        this.first = first;
        this.second = second;
        this.letter = letter;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public char getLetter() {
        return letter;
    }

    @Override
    public String toString() {
        return "[" + first + "," + second + "-" + letter + "]";
    }
}
