package beldetia.marvin.uif.util.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Base of the Marvin dialogs. A subclass builds the content ({@link #buildContentPanel()}) and the button
 * bar ({@link #buildButtonBar()}, usually {@link #buildOKCancelButtonBar()} or
 * {@link #buildCloseButtonBar()}); {@link #open()} lays them out the first time and shows the dialog. OK
 * calls {@link #apply()} and closes; Cancel, Escape and the window's close button close it as canceled.
 */
public abstract class AbstractDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private boolean built;
    /**
     * Starts as canceled, so closing without OK, or never opening, reads as canceled.
     */
    private boolean canceled = true;

    /** A modal dialog over a frame. */
    public AbstractDialog(Frame owner) {
        this(owner, "", true);
    }

    /** A modal dialog over a dialog. */
    public AbstractDialog(Dialog owner) {
        this(owner, "", true);
    }

    public AbstractDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    public AbstractDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
    }

    private void init() {
        // The window's close button goes through doCancel instead of Swing hiding the window, so
        // it records a cancel just like Escape.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });
        // WHEN_IN_FOCUSED_WINDOW lets Escape cancel whichever component has the focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
    }

    /** The main content of the dialog. */
    protected abstract JComponent buildContentPanel();

    /** The buttons under the content; OK and Cancel by default. */
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /** Takes over the values of the dialog; called by OK before the dialog closes. */
    public void apply() {
    }

    /** A bar with OK (apply and close) and Cancel. */
    public JComponent buildOKCancelButtonBar() {
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> doAccept());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> doCancel());
        // Enter presses OK from anywhere in the dialog.
        getRootPane().setDefaultButton(ok);
        return bar(ok, cancel);
    }

    /** A bar with one Close button. */
    public JComponent buildCloseButtonBar() {
        JButton close = new JButton("Close");
        close.addActionListener(e -> {
            // Close counts as accepted for isCanceled, but apply is not called.
            canceled = false;
            close();
        });
        getRootPane().setDefaultButton(close);
        return bar(close);
    }

    private static JComponent bar(JButton... buttons) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : buttons) {
            p.add(b);
        }
        return p;
    }

    /** Accepts the dialog: takes over its values ({@link #apply()}) and closes it. */
    protected void doAccept() {
        canceled = false;
        // apply runs while the dialog is still shown; if it throws, the dialog stays open with
        // canceled already false.
        apply();
        close();
    }

    /** Closes the dialog as canceled. */
    protected void doCancel() {
        canceled = true;
        close();
    }

    /** Builds the dialog at the first call, then shows it (blocking while a modal dialog is open). */
    public void open() {
        // Content and buttons are built once; opening again shows the same components with
        // whatever state they kept.
        if (!built) {
            JPanel root = new JPanel(new BorderLayout(0, 6));
            root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            root.add(buildContentPanel(), BorderLayout.CENTER);
            JComponent buttons = buildButtonBar();
            // A subclass may return null to have no button bar.
            if (buttons != null) {
                root.add(buttons, BorderLayout.SOUTH);
            }
            setContentPane(root);
            pack();
            setLocationRelativeTo(getOwner());
            built = true;
        }
        // Reset on every opening so an earlier OK does not carry over.
        canceled = true;
        setVisible(true);
    }

    /** Hides the dialog and frees its window resources (it can be opened again). */
    public void close() {
        setVisible(false);
        // A disposed JDialog can be shown again; setVisible recreates its native resources.
        dispose();
    }

    /** True unless the dialog was accepted (OK) since it was last opened. */
    public boolean isCanceled() {
        return canceled;
    }
}
