package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A dialog that lets the user pick items of a list. {@link #getSelection()} tells which were
 * picked, by index, or null if the dialog was cancelled.
 */
public class ListSelectionDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private final JList<Object> list;
    /**
     * This stays null until OK is pressed, so closing the window reads the same as Cancel.
     */
    private boolean[] selection;

    public ListSelectionDialog(Dialog owner, String title, boolean modal, List<?> items) {
        super(owner, title, modal);
        list = new JList<Object>(items.toArray());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            // There is one flag per item. OK with nothing picked gives all false, not null.
            selection = new boolean[items.size()];
            for (int i : list.getSelectedIndices()) {
                selection[i] = true;
            }
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            selection = null;
            dispose();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /** Which items were picked, by index; null if the dialog was cancelled or closed. */
    public boolean[] getSelection() {
        return selection;
    }
}
