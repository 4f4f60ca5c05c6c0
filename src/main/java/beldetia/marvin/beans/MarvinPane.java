package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;

import com.beldetia.version.VersionInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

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
        // Every panel property change is refired under the same name. When the old and new values
        // are equal and non-null, the pane's property change support drops the event.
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
        // A single pair with neither a newline nor '=' has its first colon turned into '='. For
        // example, "atomsize:0.5" becomes "atomsize=0.5", while "a=b:c" stays unchanged. params
        // must not be null.
        String text = params.indexOf('\n') < 0 && params.indexOf('=') < 0 ? params.replaceFirst(":", "=") : params;
        try {
            p.load(new StringReader(text));
        } catch (IOException ex) {
            // Rethrown unchecked, so the setter keeps a plain signature.
            throw new IllegalArgumentException(ex);
        }
        getMolPanel().setProperties(p);
    }

    /** The panel's parameters (names in lower case), as {@code key=value} lines. */
    public String getParams() {
        Properties p = getMolPanel().getProperties();
        StringBuilder b = new StringBuilder();
        // The TreeSet sorts the keys, so the output order is stable. For example, {b=2, a=1} gives
        // "a=1\nb=2\n". Empty properties give "".
        for (String key : new TreeSet<String>(p.stringPropertyNames())) {
            b.append(key).append('=').append(p.getProperty(key)).append('\n');
        }
        return b.toString();
    }

    /** The panel's parameter (or the user setting of that name), or null. */
    protected String getParam(String name) {
        return getMolPanel().getParameter(name);
    }

    /** Sets one parameter of the panel, as {@link #setParams(String)} does. */
    protected void setParam(String name, Object value) {
        Properties p = new Properties();
        // The value is turned into text, so a null value becomes "null".
        p.setProperty(name, String.valueOf(value));
        getMolPanel().setProperties(p);
    }

    /** A numeric parameter of the panel, 0 when it has none. */
    protected double getDoubleParam(String name) {
        String s = getParam(name);
        // Text that is not a number throws NumberFormatException.
        return s != null ? Double.parseDouble(s) : 0;
    }

    /** A boolean parameter of the panel, {@code def} when it has none. */
    protected boolean getBooleanParam(String name, boolean def) {
        String s = getParam(name);
        // Only "true" in any case gives true. Any other text gives false, even when def is true.
        return s != null ? Boolean.parseBoolean(s) : def;
    }

    public UserSettings getUserSettings() {
        return getMolPanel().getUserSettings();
    }

    public void setUserSettings(UserSettings settings) {
        getMolPanel().setUserSettings(settings);
    }

    public MDocument getDocument() {
        // Only the document at index 0 is returned.
        return getMolPanel().getDocument(0);
    }

    public int getDispopts() {
        return getMolPanel().getDispopts();
    }

    public void setDispopts(int opts) {
        getMolPanel().setDispopts(opts, false, true);
    }

    public Color getMolbg() {
        return getMolPanel().getMolbg();
    }

    /** Background of the structures that have no colour of their own. */
    public void setMolbg(Color c) {
        getMolPanel().setMolbg(c);
    }

    public double getAtomsize() {
        // Read from the parameter, so 0 when it is unset.
        return getDoubleParam("atomsize");
    }

    public void setAtomsize(double s) {
        getMolPanel().setAtomsize(s);
    }

    public String getColorScheme() {
        return getMolPanel().getColorScheme();
    }

    public void setColorScheme(String s) {
        getMolPanel().setColorScheme(s);
    }

    /** Whether the atom labels (symbols) are shown. */
    public boolean isLabels() {
        return getMolPanel().isAtomSymbolsVisible();
    }

    public void setLabels(boolean b) {
        getMolPanel().setAtomSymbolsVisible(b);
    }

    public String getRendering() {
        return getMolPanel().getRendering();
    }

    public void setRendering(String s) {
        getMolPanel().setRendering(s);
    }

    public double getStickThickness() {
        return getDoubleParam("stickThickness");
    }

    public void setStickThickness(double d) {
        getMolPanel().setStickThickness(d);
    }

    public double getBallRadius() {
        return getMolPanel().getBallRadius();
    }

    public void setBallRadius(double r) {
        getMolPanel().setBallRadius(r);
    }

    public String getImplicitH() {
        return getMolPanel().getImplicitH();
    }

    public void setImplicitH(String s) {
        getMolPanel().setImplicitH(s);
    }

    /** The {@code explicitH} parameter: whether explicit H atoms are shown. */
    public boolean isExplicitH() {
        return getBooleanParam("explicitH", true);
    }

    public void setExplicitH(boolean b) {
        setParam("explicitH", b);
    }

    public int getChiralitySupport() {
        return getMolPanel().getChiralitySupport();
    }

    public void setChiralitySupport(int c) {
        getMolPanel().setChiralitySupport(c);
    }

    public boolean isEzVisible() {
        return getMolPanel().isEzVisible();
    }

    public void setEzVisible(boolean b) {
        getMolPanel().setEzVisible(b);
    }

    public long getInvisibleSets() {
        return getMolPanel().getInvisibleSets();
    }

    public void setInvisibleSets(long v) {
        getMolPanel().setInvisibleSets(v);
    }

    /** The default format of File/Save. */
    public String getFormat() {
        return getMolPanel().getFormat();
    }

    public void setFormat(String s) {
        getMolPanel().setFormat(s);
    }

    public String getDownWedge() {
        // Null when the parameter is unset.
        return getParam("downWedge");
    }

    public void setDownWedge(String s) {
        getMolPanel().setDownWedge(s);
    }

    public int getAtomNumberingType() {
        return getMolPanel().getAtomNumberingType();
    }

    public void setAtomNumberingType(int type) {
        getMolPanel().setAtomNumberingType(type);
    }

    public boolean isAtomMappingVisible() {
        return getMolPanel().isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean b) {
        getMolPanel().setAtomMappingVisible(b);
    }

    public boolean isGrinvVisible() {
        return getMolPanel().isGrinvVisible();
    }

    public void setGrinvVisible(boolean b) {
        getMolPanel().setGrinvVisible(b);
    }

    public boolean isPopupMenusEnabled() {
        return getBooleanParam("popupMenusEnabled", true);
    }

    public void setPopupMenusEnabled(boolean b) {
        getMolPanel().setPopupMenusEnabled(b);
    }

    public void setAutoScale(boolean as) {
        getMolPanel().setAutoScale(as);
    }

    public void setValenceErrorVisible(boolean v) {
        getMolPanel().setValenceErrorVisible(v);
    }

    public int getDebug() {
        return getMolPanel().getDebug();
    }

    public void setDebug(int d) {
        getMolPanel().setDebug(d);
    }

    public boolean isSaveIniEnabled() {
        return getMolPanel().isSaveIniEnabled();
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
        // message must not be null. The exception text is appended only when it is not already in
        // the message. For example, "Cannot open: x" with an exception text of "x" shows "x" once.
        String text = ex != null && ex.getMessage() != null && !message.contains(ex.getMessage())
            ? message + "\n" + ex.getMessage() : message;
        JOptionPane.showMessageDialog(this, text, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
