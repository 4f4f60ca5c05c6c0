package beldetia.marvin.util;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

/**
 * Swing helper functions.
 */
public class SwingUtil
        implements
        Serializable
{
    private static final long serialVersionUID = -1600625160321014724L;

    /**
     * @deprecated this function does nothing
     */
    @Deprecated
    public static void initInApplet()
    {
    }

    /**
     *
     * Generates a key stroke with a modifier key proper to the platform
     * menu shortcut key (ctrl under Unix, command under MaxOSX).
     */
    public static KeyStroke getCommandKeyStroke(int key)
    {
        // Uses the platform menu shortcut modifier, so the same key works on each platform.
        int mod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        return KeyStroke.getKeyStroke(key, mod);
    }

    /**
     * <p>Creates a <code>JMenuItem</code> object from the specified
     * resource bundle. Also initialises the new object
     * with respect to the I18N constraints.</p>
     *
     * @param rc <code>ResourceBundle</code> to use
     * @param key key string within the resource bundle specifying
     *            the text and mnemonic of the new object
     * @param what specifies possible <code>JMenuItem</code> descendant
     *             to create
     * @param mnemo sets the mnemonic of the created item
     */
    public static JMenuItem createMenuItem(ResourceBundle rc, String key, Class<?> what, boolean mnemo)
    {
        try
        {
            // The class needs an accessible no-argument constructor. Any failure, including a
            // missing resource key, yields null.
            JMenuItem mi = (JMenuItem) what.newInstance();
            initButton(mi, rc, key, mnemo);
            return mi;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * <p>Creates a <code>JMenuItem</code> object from the specified
     * resource bundle. Also initialises the new object
     * with respect to the I18N constraints.</p>
     *
     * @param rc <code>ResourceBundle</code> to use
     * @param key key string within the resource bundle specifying
     *            the text and mnemonic of the new object
     * @param mnemo sets the mnemonic of the created item
     */
    public static JMenuItem createMenuItem(ResourceBundle rc, String key, boolean mnemo)
    {
        return createMenuItem(rc, key, JMenuItem.class, mnemo);
    }

    /**
     * <p>Creates a <code>JMenuItem</code> object from the specified
     * resource bundle. Also initialises the new object
     * with respect to the I18N constraints.</p>
     *
     * @param rc <code>ResourceBundle</code> to use
     * @param key key string within the resource bundle specifying
     *            the text and mnemonic of the new object
     */
    public static JMenuItem createMenuItem(ResourceBundle rc, String key)
    {
        return createMenuItem(rc, key, JMenuItem.class, true);
    }

    /**
     * <p>Creates a <code>JMenu</code> object from the specified
     * resource bundle. Also initialises the new object
     * with respect to the I18N constraints.</p>
     *
     * @param rc <code>ResourceBundle</code> to use
     * @param key key string within the resource bundle specifying
     *            the text and mnemonic of the new object
     */
    public static JMenu createMenu(ResourceBundle rc, String key)
    {
        // Callers must handle null, since a failed creation returns null.
        return (JMenu) createMenuItem(rc, key, JMenu.class, true);
    }

    /**
     * <p>Creates a <code>JMenu</code> object from the specified
     * resource bundle. Also initialises the new object
     * with respect to the I18N constraints.</p>
     *
     * @param rc <code>ResourceBundle</code> to use
     * @param key key string within the resource bundle specifying
     *            the text and mnemonic of the new object
     * @param mnemo sets the mnemonic of the created menu
     */
    public static JMenu createMenu(ResourceBundle rc, String key, boolean mnemo)
    {
        return (JMenu) createMenuItem(rc, key, JMenu.class, mnemo);
    }

    /**
     * Initialises an existing <code>AbstractButton</code> object
     * with respect to the I18N constraints, from the
     * specified resource bundle.
     * The mnemonic will also be initialised.
     *
     * @param b button to initialise
     * @param rc <code>ResourceBundle</code> to use
     * @param key key string within the resource bundle specifying
     *            the text and mnemonic of the new object
     */
    public static void initButton(AbstractButton b, ResourceBundle rc, String key)
    {
        initButton(b, rc, key, true);
    }

    /**
     * Initialises an existing <code>AbstractButton</code> object
     * with respect to the I18N constraints, from the
     * specified resource bundle.
     * The mnemonic will also be initialised, if mnemo is set.
     *
     * @param b button to initialise
     * @param rc <code>ResourceBundle</code> to use
     * @param key key string within the resource bundle specifying
     *            the text and mnemonic of the new object
     * @param mnemo sets the mnemonic of the created menu
     */
    public static void initButton(AbstractButton b, ResourceBundle rc, String key, boolean mnemo)
    {
        String label = rc.getString(key);
        // A label of the form 'X'Text gives the mnemonic X and the text from index 3. Example:
        // "'F'File" gives text "File" and mnemonic F. Length > 3 requires non-empty text.
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'')
        {
            b.setText(label.substring(3));
            if (mnemo)
                b.setMnemonic(label.charAt(1));
        }
        else
            b.setText(label);
    }

    /**
     * Initialises an existing <code>AbstractAction</code> object
     * with respect to the I18N constraints, from the
     * specified resource bundle.
     *
     * @param action action to initialise
     * @param rc <code>ResourceBundle</code> to use
     * @param key key string within the resource bundle specifying
     *            the text (and possibly mnemonic)
     *            of the new object
     * @param accel item's accelerator key or null
     */
    public static void initAction(Action action, ResourceBundle rc, String key, KeyStroke accel)
    {
        String label = rc.getString(key);
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'')
        {
            action.putValue(Action.NAME, label.substring(3));
            // The action mnemonic is upper-cased, unlike the one set in initButton.
            action.putValue(Action.MNEMONIC_KEY, new Integer(Character.
                    toUpperCase(label.charAt(1))));
        }
        else
            action.putValue(Action.NAME, label);
        if (accel != null)
            action.putValue(Action.ACCELERATOR_KEY, accel);
    }

    /**
     * @deprecated this function does nothing
     */
    @Deprecated
    public static void initCtrlShortcutForMac(JMenuItem mi)
    {

    }

    /**
     * Sets a bordered title for a sub-panel of a dialog.
     * @param panel panel to process
     * @param title border title
     */
    public static void decorateSubPanel(JPanel panel, String title)
    {
        panel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(title),
                        BorderFactory.createEmptyBorder(0, 5, 5, 5)));
    }

    /**
     * Creates and initialises a sub panel of a dialog.
     * @param title border title
     */
    public static JPanel createSubPanel(String title)
    {
        JPanel panel = new JPanel();
        decorateSubPanel(panel, title);
        return panel;
    }

    /**
     *
     * Creates constraints for the top-left cell, anchored to the north-west.
     */
    public static GridBagConstraints createTopLeftConstraints()
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        return gbc;
    }

    /**
     * Creates and initializes a read-only HTML editor pane for use as the
     * contents of a message box or a panel.
     *
     * @param text the HTML text to show in the pane
     * @return the initialized editor pane
     */
    public static JEditorPane createMessagePane(String text)
    {
        // The text/html content type gives an HTMLDocument, which setDefaultFont casts to.
        JEditorPane pane = new JEditorPane("text/html", text);
        setDefaultFont(pane);
        pane.setOpaque(false);
        pane.setEditable(false);
        addHyperlinkListener(pane);
        return pane;
    }

    /**
     * Applies the same font type and size as {@link JLabel}s have.
     * @param editorPane the editor pane object
     */
    public static void setDefaultFont(JEditorPane editorPane)
    {
        Font font = UIManager.getFont("Label.font");
        // Copies the label font so the HTML body matches plain labels, e.g. "body { font-family:
        // Dialog; font-size: 12pt; }".
        String bodyRule = "body { font-family: " + font.getFamily() + "; "
                + "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument) editorPane.getDocument()).getStyleSheet().
                addRule(bodyRule);
    }

    /**
     * Provides that the hyperlinks of a pane will taken in use by
     * launching a {@link Desktop default browser}.
     * @param editorPane the editor pane object
     */
    public static void addHyperlinkListener(JEditorPane editorPane)
    {
        editorPane.addHyperlinkListener(new HyperlinkListener()
        {

            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                // Only clicks open links; hover events are ignored. Browse failures are only
                // printed.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                {
                    try
                    {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch (URISyntaxException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Executes the task in the event dispatch thread - asynchron.
     * This method schedules a task created with the specified <code>callable</code>
     * parameter and returns at once with a {@link FutureTask} object
     * to represent deffered results.
     * The caller can avoid providing a return value by leaving the generic type
     * of the task unused (<code>FutureTask<?></code>) and just performing side-effects,
     * or it can completely ignore return parameter in which the called task
     * has been scheduled.
     *
     * @param <T> task result type
     * @param callable the task to execute asynchron - not <code>null</code>
     * @return the task scheduled in the event dispatch thread
     * @throws java.lang.NullPointerException if <code>callable</code> is <code>null</code>
     */
    public static <T> FutureTask<T> invokeLater(Callable<T> callable)
    {
        // FutureTask is both Runnable for the event queue and a Future for the caller.
        FutureTask<T> task = new FutureTask<T>(callable);
        SwingUtilities.invokeLater(task);
        return task;
    }

    /**
     * Executes the task in the event dispatch thread - synchron.
     * This method forwards its specified <code>callable</code> parameter
     * to the {@link #invokeLater(java.util.concurrent.Callable) invokeLater}
     * then gets the resulting future and waits for the results by calling
     * the future's {@link java.util.concurrent.Future#get() get} method.
     *
     * @param <T> task result type
     * @param callable the task to execute synchron - not <code>null</code>
     * @return the result of the task
     * @throws java.lang.InterruptedException if any thread interrupted the current thread before
     * or while the current thread was waiting for a notification
     * @throws java.lang.reflect.InvocationTargetException if an exception was thorown
     * while invoking the <code>callable</code> parameter.
     */
    public static <T> T invokeAndWait(Callable<T> callable) throws InterruptedException, InvocationTargetException
    {
        try
        {
            // Blocks until the task runs on the event dispatch thread. Calling this from that
            // thread would wait forever, because the queued task cannot run.
            return invokeLater(callable).get();
        }
        catch (ExecutionException e)
        {
            Throwable t = e.getCause();
            // Runtime exceptions are rethrown as they are, and other causes are wrapped, so
            // callers see only the declared exception types.
            if (t instanceof RuntimeException)
            {
                throw (RuntimeException) t;
            }
            else if (t instanceof InvocationTargetException)
            {
                throw (InvocationTargetException) t;
            }
            else
            {
                throw new InvocationTargetException(t);
            }
        }
    }
}
