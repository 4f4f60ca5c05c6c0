/*
 * Base dialog for the GUI that closes on Escape, centres itself on an owner panel the first time
 * it is shown, and prefixes every title set through `setTitle` with the application title. Each
 * constructor forwards to the matching `JDialog` constructor and then calls `init`, which installs
 * the Escape binding. The `JPanel` constructors use the panel's enclosing `Frame` as the window
 * owner and keep the panel, because positioning in `setVisible` only uses that panel.
 */
package beldetia.clustering.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class JKlustorDialog extends JDialog {

    /**
     * Checked by every constructor before calling `init`; `init` leaves it false.
     */
    protected boolean init = false;
    protected boolean positioned = false;
    /**
     * Set only by the `JPanel` constructors; when null, `setVisible` never positions the dialog.
     */
    protected JPanel owner = null;

    public JKlustorDialog () throws HeadlessException {
        if (!init)
            init ();
    }

    public JKlustorDialog (JPanel owner) throws HeadlessException {
        // `getAncestorOfClass` gives null when the panel is not inside a `Frame`; the dialog then
        // gets Swing's shared hidden owner frame.
        super ((Frame)SwingUtilities.getAncestorOfClass (Frame.class, owner));
        this.owner = owner;
        if (!init)
            init ();
    }

    public JKlustorDialog (Dialog owner) throws HeadlessException {
        super (owner);
        if (!init)
            init ();
    }

    public JKlustorDialog (Dialog owner, boolean modal) throws HeadlessException {
        super (owner, modal);
        if (!init)
            init ();
    }

    public JKlustorDialog (Frame owner) throws HeadlessException {
        super (owner);
        if (!init)
            init ();
    }

    public JKlustorDialog (Frame owner, boolean modal) throws HeadlessException {
        super (owner, modal);
        if (!init)
            init ();
    }

    public JKlustorDialog (Dialog owner, String title) throws HeadlessException {
        super (owner, title);
        if (!init)
            init ();
    }

    public JKlustorDialog (Dialog owner, String title, boolean modal) throws HeadlessException {
        super (owner, title, modal);
        if (!init)
            init ();
    }

    public JKlustorDialog (Frame owner, String title) throws HeadlessException {
        super (owner, title);
        if (!init)
            init ();
    }

    public JKlustorDialog (JPanel owner, String title, boolean modal) throws HeadlessException {
        super ((Frame)SwingUtilities.getAncestorOfClass (Frame.class, owner), title, modal);
        this.owner = owner;
        if (!init)
            init ();
    }

    public JKlustorDialog (Frame owner, String title, boolean modal) throws HeadlessException {
        super (owner, title, modal);
        if (!init)
            init ();
    }

    public JKlustorDialog (Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
        super (owner, title, modal, gc);
        if (!init)
            init ();
    }

    public JKlustorDialog (Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super (owner, title, modal, gc);
        if (!init)
            init ();
    }

    /**
     * Centres on the owner panel only on the first show. Later shows keep wherever the dialog was
     * moved. The Escape action also ends up here with false.
     */
    public void setVisible (boolean b) {
        // position relative to the owner panel on first show only
        if (!positioned && b) {
            if (owner != null) {
                setLocationRelativeTo (owner);
                positioned = true;
            }
        }
        super.setVisible (b);
    }

    protected void init () {
        handleEsc ();
        init = false;
    }

    /**
     * Binds Escape on the root pane with `WHEN_ANCESTOR_OF_FOCUSED_COMPONENT`, so it works
     * whichever child has focus. The action only hides the dialog through `setVisible(false)`; it
     * does not dispose it.
     */
    protected void handleEsc () {
        JRootPane rootPane = getRootPane ();
        String closeGroup = "escape";
        InputMap iMap = rootPane.getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        iMap.put (KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), closeGroup);
        ActionMap aMap = rootPane.getActionMap ();
        aMap.put (closeGroup, new AbstractAction () {
            public void actionPerformed (ActionEvent e) {
                setVisible (false);
            }
        } );
    }

    /**
     * For example, "Export" becomes "Library MCS: Export".
     */
    public static String getTitle (String t) {
        return JKlustor.title + ": " + t;
    }

    /**
     * Prefixes on every call, so passing a title that already has the prefix gives "Library MCS:
     * Library MCS: Export".
     */
    public void setTitle (String title) {
        super.setTitle (JKlustorDialog.getTitle (title));
    }
}
