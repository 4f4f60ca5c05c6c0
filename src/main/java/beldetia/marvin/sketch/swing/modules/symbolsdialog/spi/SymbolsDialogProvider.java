package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

import java.util.Collection;

import javax.swing.JComponent;

/**
 * Offers symbols to insert into a text: the recently used ones and a way to all of them.
 */
public interface SymbolsDialogProvider {

    /**
     * Shows the choice at a component.
     * @param parent the component (e.g. a toolbar button) the choice is shown at
     * @param maxCount how many recently used symbols are offered directly
     * @param recent the recently used symbols, newest first
     * @param target the text the chosen symbol goes into
     */
    void open(JComponent parent, int maxCount, Collection<Symbol> recent, Editable target);
}
