/*
 * Builds the Swing actions for inserting symbols. There is one action per symbol of the
 * CharacterModel, up to maxActionCount, plus a More Symbols action that opens a SymbolsDialog on
 * the owner component's window. The list of symbol actions is fixed in the constructor, so later
 * changes to the model's symbols are not reflected. Running a symbol action sets that symbol on
 * the model and then calls insert.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Class is responsible for Swing models and actions of SymbolSelectorActions added to the menu
 * Shows a {@link SymbolsDialog} when the MoreSymbolsAction is clicked.
 *
 */
public final class LRUModel {

    private final CharacterModel model;
    private final Component component;

    /**
     * Caps the number of symbol actions. For example, 0 gives none, and a negative value makes
     * head throw from subList.
     */
    private final int maxActionCount;

    private Action moreSymbolsAction;

    private Collection<Action> actions;

    public LRUModel(CharacterModel model, Component owner, int maxActionCount) {
        this.model = model;
        this.component = owner;
        this.maxActionCount = maxActionCount;

        initSwingModels();
    }

    private void initSwingModels() {
        moreSymbolsAction = new MoreSymbolsAction();

        actions = new ArrayList<Action>();
        for (Symbol symbol : head(model.getSymbols(), this.maxActionCount)) {
            actions.add(new SymbolAction(symbol));
        }
    }

    /**
     * Returns c itself when it fits, otherwise the first size elements of a copy. For example, 12
     * symbols with size 8 gives the first 8 in c's iteration order.
     */
    private static <E> Collection<E> head(Collection<E> c, int size) {
        if (c.size() <= size) {
            return c;
        }
        return new ArrayList<E>(c).subList(0, size);
    }

        protected void openSymbolsDialog() {
        // Opens a new dialog on every call, owned by the window that contains component.
        SymbolsDialog dialog = new SymbolsDialog(SwingUtilities.getWindowAncestor(component), new SymbolsPM(model));
        dialog.open();
    }


    /**
     * Sets the model's symbol first and then calls insert.
     */
    protected void insert(Symbol symbol) {
        model.setSymbol(symbol);
        model.insert();
    }

    /**
     * Returns the actions of the listed symbols.
     *
     * @return the symbol actions
     */
    public Action[] getSymbolActions() {
        // Returns a new array on each call, in the order of the model's symbols.
        return actions.toArray(new Action[actions.size()]);
    }

    public Action getMoreSymbolsAction() {
        return moreSymbolsAction;
    }

    private class SymbolAction extends AbstractAction {

        private final Symbol symbol;

        public SymbolAction(Symbol symbol) {
            this.symbol = symbol;
            // The label is HTML that renders the character in the symbol's font family at 12px,
            // and the tooltip is the symbol's toString.
            putValue(Action.NAME,
                    "<html><font face=" + symbol.getFontFamily() + " style=\"font-size:12px\">" + Symbol.newString(symbol.getCharacter()) + "</font>" + "</html>");
            putValue(Action.SHORT_DESCRIPTION, symbol.toString());
        }

        public void actionPerformed(ActionEvent e) {
            insert(symbol);
        }

    }

    /**
     * Opens the symbols dialog.
     */
    private class MoreSymbolsAction extends AbstractAction {

        public MoreSymbolsAction() {
            super("More Symbols...");
            putValue(Action.SMALL_ICON, new ImageIcon(LRUModel.class.getResource("/com/beldetia/icons/font/symbol16.png")));
            // Alt+M triggers the action.
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
            putValue(Action.SHORT_DESCRIPTION, "Insert Symbol");
        }

        public void actionPerformed(ActionEvent e) {
            openSymbolsDialog();
        }

    }

}
