package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.SymbolsDialogProvider;

import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * The symbol chooser the label editor loads by name: a popup menu at the button with the recently
 * used symbols and "More Symbols...", which opens the dialog of all symbols.
 */
public class LRUDialog implements SymbolsDialogProvider {

    public void open(JComponent parent, int maxCount, Collection<Symbol> recent, Editable target) {
        LRUModel model = new LRUModel(new CharacterModel(target, recent), parent, maxCount);
        JPopupMenu menu = new JPopupMenu();
        for (Action a : model.getSymbolActions()) {
            menu.add(a);
        }
        // The separator only follows recent symbols, so an empty list does not leave the menu
        // starting with one.
        if (menu.getComponentCount() > 0) {
            menu.addSeparator();
        }
        menu.add(model.getMoreSymbolsAction());
        // Without a parent the menu is built but not shown; otherwise it opens just below the
        // parent.
        if (parent != null) {
            menu.show(parent, 0, parent.getHeight());
        }
    }
}
