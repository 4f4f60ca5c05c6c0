package beldetia.marvin.sketch.swing.modules.sgroup;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreateMultipleSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreatePolymerSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreateSimpleSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreateSuperatomSgroupCommand;
import beldetia.marvin.sketch.swing.DialogListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Sgroup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Makes an S-group of the selected atoms: an abbreviation (superatom) with its label, a multiple
 * group with its repeat count, a repeating unit (SRU) with its subscript, or a generic or "any"
 * polymer group. In edit mode the subscript of the group is changed.
 */
public class GroupCreationDialogImpl implements GroupCreationDialog {

    /** Group commands offered, with their names. */
    private static final int[] TYPES = {17, 18, 19, 31, 32};
    /**
     * Parallel to TYPES: index i names TYPES[i] and labels its text field; these names are also
     * what setDisabledGroup matches.
     */
    private static final String[] NAMES = {"Superatom (abbreviation)", "Multiple group", "SRU polymer",
        "Any polymer", "Generic"};
    private static final String[] FIELDS = {"Name", "Repeat count", "Subscript", "Subscript", "Subscript"};

    private final SketchPanel panel;
    private final MolEditor editor;
    private final List<DialogListener> listeners = new ArrayList<DialogListener>();
    private List<String> disabled;
    private Sgroup sgroup;
    private int groupType = 17;
    private boolean edit;
    private boolean validate = true;

    public GroupCreationDialogImpl(SketchPanel panel, MolEditor editor, List<String> disabled) {
        this.panel = panel;
        this.editor = editor;
        this.disabled = disabled;
    }

    /**
     * Also turns on edit mode, so a later setMode call decides the mode.
     */
    public void setSgroup(Sgroup sgroup) {
        this.sgroup = sgroup;
        edit = true;
    }

    public void setGroupType(int type) {
        groupType = type;
    }

    public void setMode(String mode) {
        // Any other value, null included, means create.
        edit = "edit".equals(mode);
    }

    public void addDialogListener(DialogListener listener) {
        listeners.add(listener);
    }

    public void setDisabledGroup(List<String> names) {
        disabled = names;
    }

    public void validateOnCreation(boolean v) {
        validate = v;
    }

    public void showDialog() {
        // Null when the panel is in no frame; the dialog then has no frame owner.
        Frame owner = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, panel);
        final JDialog d = new JDialog(owner, edit ? "Edit Group" : "Create Group", true);
        final JComboBox<String> types = new JComboBox<String>();
        final List<Integer> offered = new ArrayList<Integer>();
        // offered keeps the type of each name added, so combo index i stands for offered.get(i).
        for (int i = 0; i < TYPES.length; i++) {
            if (disabled == null || !disabled.contains(NAMES[i])) {
                types.addItem(NAMES[i]);
                offered.add(TYPES[i]);
            }
        }
        // A disabled or unknown preset type leaves the first offered entry selected.
        if (offered.contains(groupType)) {
            types.setSelectedIndex(offered.indexOf(groupType));
        }
        // In edit mode only the subscript can change.
        types.setEnabled(!edit);
        final JTextField text = new JTextField(edit && sgroup != null ? sgroup.getSubscript() : "", 12);
        final JLabel label = new JLabel(FIELDS[Math.max(types.getSelectedIndex(), 0)]);
        types.addActionListener(e -> label.setText(FIELDS[indexOf(offered.get(types.getSelectedIndex()))]));

        JPanel form = new JPanel(new GridLayout(2, 2, 4, 4));
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        form.add(new JLabel("Type"));
        form.add(types);
        form.add(label);
        form.add(text);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            // With every type disabled the combo is empty, and the preset type is used.
            if (apply(offered.isEmpty() ? groupType : offered.get(types.getSelectedIndex()), text.getText().trim())) {
                d.dispose();
            }
        });
        cancel.addActionListener(e -> d.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        d.getContentPane().add(form, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses OK.
        d.getRootPane().setDefaultButton(ok);
        d.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Runs once the dialog is disposed.
                for (DialogListener l : listeners) {
                    l.dialogClosing(d);
                }
            }
        });
        d.pack();
        d.setLocationRelativeTo(panel);
        // Listeners hear this before setVisible, which blocks until the modal dialog closes.
        for (DialogListener l : listeners) {
            l.dialogShowing(d);
        }
        d.setVisible(true);
    }

    /**
     * The position of a type in TYPES; an unknown type gives 0.
     */
    private static int indexOf(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Makes or edits the group.
     * @return false if the input was refused (the dialog stays open)
     */
    private boolean apply(int type, String text) {
        // Edit mode only sets the subscript, unchecked, and closes even without a group.
        if (edit) {
            if (sgroup != null) {
                sgroup.setSubscript(text);
                editor.historize(true);
                panel.repaint();
            }
            return true;
        }
        // The selection is checked only when validation is on.
        if (validate && !editor.hasSelection()) {
            JOptionPane.showMessageDialog(panel, "Select the atoms of the group first.");
            return false;
        }
        // Digits only, after trimming: "3" passes, while "", "-1" and "2 x" are refused.
        if (type == 18 && !text.matches("\\d+")) {
            JOptionPane.showMessageDialog(panel, "The repeat count must be a number.");
            return false;
        }
        if (type == 17 && text.isEmpty()) {
            JOptionPane.showMessageDialog(panel, "The abbreviation needs a name.");
            return false;
        }
        RunnableSketchCommand cmd;
        switch (type) {
        case 17:
            cmd = new CreateSuperatomSgroupCommand(text);
            break;
        case 18:
            cmd = new CreateMultipleSgroupCommand(text, 0);
            break;
        case 19:
        case 31:
            // An empty subscript becomes n: "" gives "ht n", "3" gives "ht 3".
            cmd = new CreatePolymerSgroupCommand("ht " + (text.isEmpty() ? "n" : text), type, 0);
            break;
        default:
            cmd = new CreateSimpleSgroupCommand(text + "0", type, 0);
            break;
        }
        // Returning true closes the dialog.
        panel.execute(cmd);
        return true;
    }
}
