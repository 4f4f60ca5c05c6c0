package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;

import com.beldetia.version.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JRootPane;

/**
 * Base of the Marvin JavaBeans (sketcher and viewer panes). A pane is its own root pane: it carries the
 * panel's menu bar, so a frame can take it over, and shows the Marvin panel ({@link MolPanel}) as its
 * content. Property changes of the panel are passed on as property changes of the pane.
 */
public abstract class MarvinPane extends JRootPane {

    private static final long serialVersionUID = 1L;

    /** The Marvin version, as the help and about texts print it. */
    public static final String VERSION = VersionInfo.getVersion();

    /**
     * The resource bundle of a Marvin class for the default locale.
     * @throws java.util.MissingResourceException if there is none
     */
    public static ResourceBundle getResourceBundle(String name) {
        return ResourceBundle.getBundle(name);
    }

    /** The panel this bean shows. */
    public abstract MolPanel getMolPanel();

    /** Puts the panel into the content pane and passes its property changes on from this pane. */
    protected void installMolPanel(MolPanel panel) {
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        panel.addPropertyChangeListener(ev -> firePropertyChange(ev.getPropertyName(), ev.getOldValue(),
                                                                 ev.getNewValue()));
    }

    /** The component the structures are drawn on (for image capture and focus). */
    public abstract Component getCanvasComponent();

    /**
     * Sets parameters as the applet would: {@code key=value} lines (or one {@code key:value} pair
     * without a newline), as {@link java.util.Properties} text.
     */
    public void setParams(String params) {
        Properties p = new Properties();
        String text = params.indexOf('\n') < 0 && params.indexOf('=') < 0 ? params.replaceFirst(":", "=") : params;
        try {
            p.load(new StringReader(text));
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
        getMolPanel().setProperties(p);
    }

    public UserSettings getUserSettings() {
        return getMolPanel().getUserSettings();
    }

    public void setUserSettings(UserSettings settings) {
        getMolPanel().setUserSettings(settings);
    }

    public MDocument getDocument() {
        return getMolPanel().getDocument(0);
    }

    public int getDispopts() {
        return getMolPanel().getDispopts();
    }

    public void setDispopts(int opts) {
        getMolPanel().setDispopts(opts, false, true);
    }

    public void setAutoScale(boolean as) {
        getMolPanel().setAutoScale(as);
    }

    public void setValenceErrorVisible(boolean v) {
        getMolPanel().setValenceErrorVisible(v);
    }

    public void setDebug(int d) {
        getMolPanel().setDebug(d);
    }

    /** Whether the settings are written to the settings file at exit. */
    public void setSaveIniEnabled(boolean v) {
        getMolPanel().setSaveIniEnabled(v);
    }

    /** Sets the working directory of the file dialogs. */
    public void setDirectory(File dir) {
        getMolPanel().setDirectory(dir);
    }

    public void beginHourglass() {
        getMolPanel().beginHourglass();
    }

    public void endHourglass() {
        getMolPanel().endHourglass();
    }

    /** Panel actions (such as {@code "close"}) go to {@code l}. */
    public void addActionListener(ActionListener l) {
        getMolPanel().addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        getMolPanel().removeActionListener(l);
    }

    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        getMolPanel().addMenuBarChangeListener(l);
    }

    /** True when the user cancels exiting (for instance to keep an unsaved structure). */
    public boolean isExitCanceled() {
        return getMolPanel().isExitCanceled();
    }

    /** Releases the panel and saves the settings if enabled. */
    public void exit() {
        getMolPanel().exit();
    }

    /** Shows an error message; the exception's text is appended when it has one. */
    public void showErrorDialog(String message, Exception ex) {
        String text = ex != null && ex.getMessage() != null && !message.contains(ex.getMessage())
            ? message + "\n" + ex.getMessage() : message;
        JOptionPane.showMessageDialog(this, text, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
