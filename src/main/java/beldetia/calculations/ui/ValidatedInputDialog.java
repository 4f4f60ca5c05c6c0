package beldetia.calculations.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal OK/Cancel dialog around a {@link ValidatedComponent}: OK is enabled only while the content
 * is valid. {@link #getResult()} gives {@link JOptionPane#OK_OPTION} if the dialog was closed with
 * OK, {@link JOptionPane#CANCEL_OPTION} otherwise.
 */
public class ValidatedInputDialog extends JDialog {

    /**
     * Starts as Cancel, so closing through the window frame also gives CANCEL_OPTION.
     */
    private int result = JOptionPane.CANCEL_OPTION;

    public ValidatedInputDialog(JFrame owner, final ValidatedComponent content) {
        super(owner, true);
        final JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        // The initial state is set here because the listener only sees later changes.
        ok.setEnabled(content.isValidContent());
        content.addPropertyChangeListener("valid", e -> ok.setEnabled(content.isValidContent()));
        ok.addActionListener(e -> {
            result = JOptionPane.OK_OPTION;
            dispose();
        });
        cancel.addActionListener(e -> {
            result = JOptionPane.CANCEL_OPTION;
            dispose();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(content), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter triggers OK through the default button, which does nothing while OK is disabled.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * @return {@link JOptionPane#OK_OPTION} or {@link JOptionPane#CANCEL_OPTION}
     */
    public int getResult() {
        return result;
    }
}
