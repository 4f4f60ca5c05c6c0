package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal form of labelled fields with OK and Cancel, the common frame of the sketcher's settings
 * dialogs. Subclasses add their rows in the constructor and do their work in {@link #apply()},
 * which runs when OK is pressed.
 */
abstract class FormDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    protected final SketchPanel panel;
    private final JPanel form = new JPanel(new GridBagLayout());
    private int rows;
    private boolean accepted;

    protected FormDialog(SketchPanel panel, String title) {
        // The dialog is modal. Owners.frame makes a new Frame when the panel has none.
        super(Owners.frame(panel), title, true);
        this.panel = panel;
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            // accepted is set before apply runs.
            accepted = true;
            apply();
            dispose();
        });
        // Cancel and closing the window leave accepted false and skip apply.
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses OK.
        getRootPane().setDefaultButton(ok);
    }

    /** Adds a labelled field. */
    protected void addRow(String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        // Each call starts a new row with the label in its first column.
        c.gridy = rows++;
        c.insets = new Insets(2, 2, 2, 6);
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        // Only the field column stretches when the dialog widens.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(field, c);
    }

    /** Lays the form out and centres it on the panel; call at the end of the constructor. */
    protected void finish() {
        // Only rows added before this call are counted in the packed size.
        pack();
        setLocationRelativeTo(panel);
    }

    /** Whether the dialog was closed with OK. */
    public boolean isAccepted() {
        return accepted;
    }

    /** Does the dialog's work after OK. */
    protected abstract void apply();

    /** A button showing a colour; pressing it opens a colour chooser. Null shows "default". */
    static class ColorButton extends JButton {

        private static final long serialVersionUID = 1L;
        private Color color;

        ColorButton(Color initial) {
            setColor(initial);
            addActionListener(e -> {
                // The chooser starts at black when there is no colour. Cancelling it returns null
                // and keeps the current colour, so the chooser cannot set a button back to
                // "default".
                Color c = JColorChooser.showDialog(this, "Color", color != null ? color : Color.black);
                if (c != null) {
                    setColor(c);
                }
            });
        }

        Color getColor() {
            return color;
        }

        void setColor(Color c) {
            color = c;
            // Shows RGB in hex with alpha dropped; pure red shows "#FF0000".
            setText(c == null ? "default" : String.format("#%06X", c.getRGB() & 0xffffff));
            setForeground(c == null ? Color.black : c);
        }
    }
}
