/*
 * Opens a symbol-picker dialog for a styled text editor and inserts the picked character at the
 * caret, keeping a history of recently picked symbols. The dialog provider is loaded by class name
 * on every action. The history is a static list shared by all instances; it is handed to the
 * dialog newest first and updated on each insert.
 */
package beldetia.marvin.sketch.modules.labeleditor;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.SymbolsDialogProvider;
import beldetia.marvin.util.MarvinModule;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

public class SymbolsAction extends StyledEditorKit.StyledTextAction {

    /**
     * Ordered oldest to newest, so the last element is the most recent pick.
     */
    private static final List<Symbol> lastUsedSymbols = new ArrayList<Symbol>();
    private static final int MAX_HISTORY_SIZE = 24;

    public SymbolsAction() {
        super("Symbols");
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        JComponent component = null;
        if (e.getSource() instanceof JComponent) {
            component = (JComponent) e.getSource();
        }
        // If the provider class cannot be loaded, load returns null here and the action does
        // nothing.
        SymbolsDialogProvider provider = (SymbolsDialogProvider) MarvinModule.load("beldetia.marvin.sketch.swing.modules.symbolsdialog.impl.LRUDialog", null);
        if (provider != null) {
            provider.open(component, 5, Collections.unmodifiableCollection(createLRUSymbols()), new Editable() {

                @Override
                public void insert(Symbol symbol) {
                    saveSymbol(symbol);
                    int caretPos = getEditor(e).getCaretPosition();
                    // The attributes of the character element at the caret are reused, so the
                    // inserted symbol takes the style of the surrounding text.
                    AttributeSet attr = ((StyledDocument) getEditor(e).getDocument()).getCharacterElement(caretPos).getAttributes();
                    try {
                        getEditor(e).getDocument().insertString(caretPos, Character.toString((char) symbol.getCharacter()), attr);
                    } catch (BadLocationException ex) {
                    }
                }

                // Removing and then re-adding a symbol moves a repeated pick to the newest end
                // instead of duplicating it. The loop then drops the oldest entries from the
                // front, so with 24 entries already stored a new 25th evicts index 0.
                private void saveSymbol(Symbol symbol) {
                    lastUsedSymbols.remove(symbol);
                    lastUsedSymbols.add(symbol);
                    Iterator<Symbol> it = lastUsedSymbols.iterator();
                    while (lastUsedSymbols.size() > MAX_HISTORY_SIZE) {
                        it.next();
                        it.remove();
                    }
                }

                @Override
                public String getDefaultFontFamily() {
                    return "SansSerif";
                }
            });
        }
    }

    /**
     * Returns a reversed copy of the history so the latest pick comes first, e.g. [a, b, c]
     * becomes [c, b, a].
     */
    private List<Symbol> createLRUSymbols() {
        List<Symbol> result = new ArrayList<Symbol>();
        for (int i = lastUsedSymbols.size() - 1; i >= 0; i--) {
            result.add(lastUsedSymbols.get(i));
        }
        return result;
    }
}
