package beldetia.marvin.util.codeassist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The "Manage Macros" panel: the user's macros (a name standing for an expression) with buttons to add,
 * edit and remove them. The accept action saves the macros, the cancel action reads them back.
 */
public class MacroManagerPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final CodeAssistMacrosHelper helper;
    private final DefaultListModel<Completable> model = new DefaultListModel<>();
    private final JList<Completable> list = new JList<>(model);

    MacroManagerPanel(CodeAssistMacrosHelper helper, Action accept, Action cancel) {
        super(new BorderLayout(6, 6));
        this.helper = helper;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        list.setCellRenderer(new CompletionItemCellRenderer());
        JButton add = new JButton("New...");
        add.addActionListener(e -> edit(null, ""));
        JButton change = new JButton("Edit...");
        // Only macros can be edited; with any other item selected the button does nothing.
        change.addActionListener(e -> {
            Completable c = list.getSelectedValue();
            if (c instanceof UserDefinedCompletable) {
                edit((UserDefinedCompletable) c, ((UserDefinedCompletable) c).getMacro());
            }
        });
        JButton remove = new JButton("Remove");
        remove.addActionListener(e -> {
            // Every selected macro is removed from the helper, then the list is rebuilt from it.
            for (Completable c : list.getSelectedValuesList()) {
                helper.removeFromMacros(c);
            }
            updateMacros();
        });
        JPanel side = new JPanel(new GridLayout(0, 1, 0, 4));
        side.add(add);
        side.add(change);
        side.add(remove);
        JPanel east = new JPanel(new BorderLayout());
        east.add(side, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JButton(accept));
        buttons.add(new JButton(cancel));
        add(new JLabel("Macros:"), BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(east, BorderLayout.EAST);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Lists the helper's macros. */
    public void updateMacros() {
        model.clear();
        for (Completable c : helper.getMacros()) {
            model.addElement(c);
        }
    }

    /** Asks for a name and description of a new macro of the expression (nothing happens for null). */
    public void saveAsMacro(String expression) {
        // A blank or whitespace-only expression opens no dialog.
        if (expression != null && !expression.trim().isEmpty()) {
            edit(null, expression);
        }
    }

    /** Edits a macro (null: a new one) starting from the expression. */
    private void edit(UserDefinedCompletable old, String expression) {
        JTextField name = new JTextField(old != null ? old.getName() : "", 20);
        JTextArea macro = new JTextArea(expression, 4, 30);
        // A macro without a description starts with an empty field rather than "null".
        JTextField desc = new JTextField(old != null && old.getDescription() != null ? old.getDescription() : "", 30);
        JPanel p = new JPanel(new BorderLayout(4, 4));
        JPanel top = new JPanel(new GridLayout(0, 1));
        top.add(new JLabel("Name:"));
        top.add(name);
        p.add(top, BorderLayout.NORTH);
        p.add(new JScrollPane(macro), BorderLayout.CENTER);
        JPanel bottom = new JPanel(new GridLayout(0, 1));
        bottom.add(new JLabel("Description:"));
        bottom.add(desc);
        p.add(bottom, BorderLayout.SOUTH);
        if (JOptionPane.showConfirmDialog(this, p, old == null ? "New Macro" : "Edit Macro",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // With a blank name or expression the input is dropped and the macros stay as they were.
        if (name.getText().trim().isEmpty() || macro.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "A macro needs a name and an expression.", "Macro",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The old macro is removed before the new one is added, so a renamed macro does not stay
        // under its old name.
        if (old != null) {
            helper.removeFromMacros(old);
        }
        // The name is trimmed but the expression is kept as typed, line breaks included; the
        // description may be empty.
        helper.addToMacros(new UserDefinedCompletable(name.getText().trim(), macro.getText(), desc.getText()));
        updateMacros();
    }
}
