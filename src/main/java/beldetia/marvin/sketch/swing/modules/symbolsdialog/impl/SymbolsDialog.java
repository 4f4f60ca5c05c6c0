package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * All symbols by group, a button each; a button inserts its symbol and the dialog stays open.
 */
public class SymbolsDialog {

    private final JDialog dialog;

    public SymbolsDialog(Window owner, SymbolsPM pm) {
        // Modeless, so the dialog can stay open while the text is edited.
        dialog = new JDialog(owner, "Symbols");
        JTabbedPane tabs = new JTabbedPane();
        String[] groups = pm.getGroups();
        for (int g = 0; g < groups.length; g++) {
            // Ten buttons per row, rows as needed: 24 symbols give 3 rows.
            JPanel grid = new JPanel(new GridLayout(0, 10, 1, 1));
            for (final Symbol s : pm.getSymbols(g)) {
                JButton b = new JButton(Symbol.newString(s.getCharacter()));
                b.setFont(new Font(s.getFontFamily(), Font.PLAIN, 14));
                b.setMargin(new Insets(2, 2, 2, 2));
                b.setToolTipText(s.toString());
                // Clicking a button does not take the keyboard focus.
                b.setFocusable(false);
                b.addActionListener(e -> pm.insert(s));
                grid.add(b);
            }
            // Tab g holds the symbols of group g, in the order of getGroups.
            tabs.addTab(groups[g], grid);
        }
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    public void open() {
        dialog.setVisible(true);
    }
}
