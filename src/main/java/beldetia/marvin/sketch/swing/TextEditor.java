package beldetia.marvin.sketch.swing;

/**
 * An object editor for text: the bold and italic switches of the keyboard shortcuts act on the
 * selected text, or on the whole text when nothing is selected.
 */
public interface TextEditor extends MObjectEditor {

    boolean isBoldFont();

    void setBoldFont(boolean bold);

    boolean isItalicFont();

    void setItalicFont(boolean italic);
}
