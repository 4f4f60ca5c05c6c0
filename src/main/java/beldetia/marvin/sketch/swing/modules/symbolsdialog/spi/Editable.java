package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

/**
 * A text the symbol chooser inserts into.
 */
public interface Editable {

    /** Inserts the symbol at the caret. */
    void insert(Symbol symbol);

    /** The font family of symbols that have no own font. */
    String getDefaultFontFamily();
}
