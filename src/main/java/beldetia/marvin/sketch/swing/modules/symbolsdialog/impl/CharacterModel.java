package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.util.Collection;

/**
 * The state of a symbol choice: the symbols offered first, the one chosen, and the text it is
 * inserted into.
 */
public class CharacterModel {

    private final Editable target;
    private final Collection<Symbol> symbols;
    private Symbol symbol;

    public CharacterModel(Editable target, Collection<Symbol> symbols) {
        this.target = target;
        // The collection is kept as given; getSymbols returns that same object.
        this.symbols = symbols;
    }

    /** The symbols offered first (the recently used ones). */
    public Collection<Symbol> getSymbols() {
        return symbols;
    }

    public void setSymbol(Symbol s) {
        symbol = s;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    /** The font family symbols are shown in. */
    public String getFontFamily() {
        return target.getDefaultFontFamily();
    }

    /** Inserts the chosen symbol into the text (nothing when none is chosen). */
    public void insert() {
        // The chosen symbol stays set afterwards, so insert can be called again for the same one.
        if (symbol != null) {
            target.insert(symbol);
        }
    }
}
