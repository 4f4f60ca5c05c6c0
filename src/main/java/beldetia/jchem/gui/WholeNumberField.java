package beldetia.jchem.gui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes digits only; an empty field has the value 0.
 */
public class WholeNumberField extends JTextField {
    private static final long serialVersionUID = 1L;

    public WholeNumberField() {
        this(0, 6);
    }

    public WholeNumberField(int value, int columns) {
        super(columns);
        setValue(value);
    }

    public int getValue() {
        String s = getText();
        // An empty field reads as 0, as the class promises.
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    public void setValue(int value) {
        setText(String.valueOf(value));
    }

    @Override
    protected Document createDefaultModel() {
        return new PlainDocument() {
            private static final long serialVersionUID = 1L;

            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                // Inserting null is a no-op.
                if (str == null) {
                    return;
                }
                for (int i = 0; i < str.length(); i++) {
                    // One non-digit rejects the whole insert, so a pasted "12a" inserts nothing.
                    if (!Character.isDigit(str.charAt(i))) {
                        java.awt.Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                }
                // Only the length of the result matters here, not where the text goes.
                String result = getText(0, getLength()) + str;
                // Nine digits reach at most 999999999, below Integer.MAX_VALUE (2147483647), so
                // getValue cannot overflow.
                if (result.length() > 9) {
                    return; // keeps the value within int range
                }
                super.insertString(offs, str, a);
            }
        };
    }
}
