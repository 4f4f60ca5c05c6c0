package beldetia.marvin.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The settings of the Marvin GUI shared by the panels of one application. Each setting is a string
 * property; a value is either persistent (written to the settings file by {@link #save(String)}) or
 * transient (kept for this session only). A setting that was never set reads its built-in default.
 * Setting a value fires a property change named after the key to the registered listeners.
 * <p>
 * The settings file is {@code ~/.beldetia/<name>} (default name {@value #DEFAULT_FILE}), read when the
 * object is created.
 */
public class UserSettings {

    /** Name of the settings file used by the no-argument constructor. */
    public static final String DEFAULT_FILE = "marvin.properties";

    /**
     * The number of slots each recent file list keeps.
     */
    private static final int MAX_RECENT_FILES = 10;

    /**
     * Shared by all instances and filled once here; it is only read afterwards.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();
    static {
        String[][] d = {
            {"absoluteLabelVisible", "false"}, {"aromatizeMethod", "0"}, {"atomMappingMethod", "0"},
            {"atomFont", "SansSerif-PLAIN-12"}, {"atomsize", "0.4"}, {"ballRadius", "0.5"},
            {"boldBondWidth", "5"}, {"bondHashSpacing", "0.15"}, {"bondLength", "1.54"},
            {"bondSpacing", "0.18"}, {"wireThickness", "0.064"}, {"stickThickness", "0.1"},
            {"marginSize", "10"}, {"fogFactor", "0"}, {"downWedge", "mdl"},
            {"coordinateBondStyle", "solid"}, {"coordinateBondStyleAtMulticenter", "hashed"},
            {"clean2dOpts", ""}, {"clean3dOpts", ""}, {"copyAsFormat", "mrv"},
            {"documentStyleName", ""}, {"peptideDisplayType", "1-letter"}, {"rLogicVisible", "false"},
            {"sketchAnyBond", "auto"}, {"viewAnyBond", "auto"}, {"sketchCarbonVisibility", "off"},
            {"viewCarbonVisibility", "off"}, {"sketchLigandOrderVisibility", "showOnlyWithDefinition"},
            {"viewLigandOrderVisibility", "showOnlyWithDefinition"}, {"viewLayout", "0"}, {"viewColorScheme", "cpk"},
            {"viewImplicitH", "hetero"}, {"viewRendering2d", "wireframe"}, {"viewRendering3d", "ballstick"},
            {"sketchRendering2d", "wireframe"}, {"sketchRendering3d", "ballstick"},
            {"lonePairsAutoCalc", "true"}, {"automaticReactionEnabled", "false"},
            {"lonePairsAsLine", "false"}, {"chargeWithCircle", "false"},
            {"aminoAcidBondColoring", "false"}, {"automaticFogEnabled", "true"},
            {"cleanHOptionEnabled", "false"}, {"experimentalFeatures", "false"},
            {"MPVisible", "false"}, {"startupSelectorShown", "false"}, {"valenceErrorVisible", "true"},
            {"valenceErrorVisibleInView", "false"}, {"validateSgroupsAtCreation", "true"},
            {"saveGUIPropertiesInMRV", "false"}, {"saveLoadZoomFactorToMRV", "false"},
            {"analysisBoxTerms", ""}, {"defaultSaveFormat", "mrv"}, {"sketchArrowHeadLength", "0.8"},
            {"sketchArrowHeadWidth", "0.4"}, {"sketchArrowTailLength", "0"}, {"sketchArrowTailWidth", "0"},
            {"sketchColorScheme", "cpk"}, {"sketchImplicitH", "hetero"}, {"terminalBondDeletionStyle", "withAtom"},
            {"advancedSave", "false"}, {"autoCheckStructure", "false"}, {"saveBOM", "false"},
            {"zoomToScaffoldOnLoad", "false"},
        };
        for (String[] kv : d) {
            DEFAULTS.put(kv[0], kv[1]);
        }
    }

    private final String fileName;
    /**
     * Insertion ordered, so getPropertyMap lists values in the order they were set.
     */
    private final Map<String, String> persistent = new LinkedHashMap<>();
    private final Map<String, String> session = new LinkedHashMap<>();
    private final List<Object> owners = new ArrayList<>();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /** Settings read from the default settings file. */
    public UserSettings() {
        this(DEFAULT_FILE);
    }

    /** Settings read from {@code ~/.beldetia/<fileName>}, if it exists. */
    public UserSettings(String fileName) {
        this.fileName = fileName;
        File f = getFile();
        // A missing file leaves only the defaults in effect. A read error is printed and does not
        // stop construction; whatever Properties.load read before the error is still taken over.
        if (f != null && f.isFile()) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException ex) {
                System.err.println("Cannot read " + f + ": " + ex.getMessage());
            }
            // Every key in the file becomes persistent, including keys without a built-in default,
            // and save writes it back.
            for (String k : p.stringPropertyNames()) {
                persistent.put(k, p.getProperty(k));
            }
        }
    }

    /** A copy holding the same persistent and transient values, saved to the same file. */
    public UserSettings(UserSettings other) {
        // Owners and listeners are not copied: the copy starts with none, and its changes are not
        // announced to the original's listeners. Both objects save to the same file, so the last
        // save wins.
        this.fileName = other.fileName;
        persistent.putAll(other.persistent);
        session.putAll(other.session);
    }

    /** The settings file, or null when the file name is null. */
    public File getFile() {
        if (fileName == null) {
            return null;
        }
        File f = new File(fileName);
        // An absolute name is used as is; a relative one is placed in .beldetia under the user's
        // home directory.
        return f.isAbsolute() ? f : new File(new File(System.getProperty("user.home"), ".beldetia"), fileName);
    }

    // ---- generic access ----

    /** The value of {@code key}: transient, then persistent, then the built-in default (may be null). */
    public String getProperty(String key) {
        // The lookup order is transient, then persistent, then the built-in default. Keys without
        // a default, such as page formats or recent files, read null until they are set.
        String v = session.get(key);
        if (v == null) {
            v = persistent.get(key);
        }
        return v != null ? v : DEFAULTS.get(key);
    }

    /** The built-in default of {@code key}, null if it has none. */
    public String getDefaultProperty(String key) {
        return DEFAULTS.get(key);
    }

    /** Sets a persistent value. */
    public void setProperty(String key, String value) {
        setProperty(key, value, true);
    }

    /**
     * Sets a value, persistent or for this session only; a null value removes it. A persistent value
     * replaces a transient one of the same key.
     */
    public void setProperty(String key, String value, boolean persist) {
        // The old value is the one in effect before the change, and the event carries effective
        // values. PropertyChangeSupport fires nothing when both are equal and non-null, so setting
        // the current effective value again notifies no one.
        String old = getProperty(key);
        if (persist) {
            // Without dropping the transient value, it would keep hiding the new persistent one. A
            // transient set leaves the persistent value alone, so clearing it with null shows the
            // persistent value again.
            session.remove(key);
            put(persistent, key, value);
        } else {
            put(session, key, value);
        }
        changes.firePropertyChange(key, old, getProperty(key));
    }

    private static void put(Map<String, String> m, String key, String value) {
        // A null value removes the key, so the next lower level shows through.
        if (value == null) {
            m.remove(key);
        } else {
            m.put(key, value);
        }
    }

    /** Drops every persistent and transient value; defaults remain. */
    public void removeAllProperty() {
        persistent.clear();
        // Fires no property change, so listeners are not told about values that fall back to their
        // defaults.
        session.clear();
    }

    /** Every value in effect (defaults overridden by persistent, then transient values). */
    public Map<String, String> getPropertyMap() {
        return getPropertyMap("all");
    }

    /**
     * The values of one kind: {@code "persistent"}, {@code "transient"}, {@code "default"} or
     * {@code "all"}.
     */
    public Map<String, String> getPropertyMap(String kind) {
        // A new map on each call, so changing it does not change the settings. A null kind throws
        // NullPointerException from the string switch.
        Map<String, String> m = new LinkedHashMap<>();
        switch (kind) {
        case "persistent":
            m.putAll(persistent);
            break;
        case "transient":
            m.putAll(session);
            break;
        case "default":
            m.putAll(DEFAULTS);
            break;
        case "all":
            // The order matters: persistent values override defaults, and transient values
            // override both.
            m.putAll(DEFAULTS);
            m.putAll(persistent);
            m.putAll(session);
            break;
        default:
            throw new IllegalArgumentException("unknown property kind: " + kind);
        }
        return m;
    }

    /** {@link #getPropertyMap(String)} as {@link Properties}. */
    public Properties asProperties(String kind) {
        Properties p = new Properties();
        // The maps never hold null values, because put removes a key instead of storing null, so
        // Properties accepts them.
        p.putAll(getPropertyMap(kind));
        return p;
    }

    /**
     * Writes the persistent values to the settings file, with {@code comment} as its header.
     * @throws IOException if the file cannot be written
     */
    public void save(String comment) throws IOException {
        File f = getFile();
        // Nothing is written, and no error is raised, when there is no file name.
        if (f == null) {
            return;
        }
        Properties p = new Properties();
        // Only persistent values are written; transient values and defaults are not.
        p.putAll(persistent);
        File dir = f.getParentFile();
        if (dir != null) {
            // The result of mkdirs is not checked. A directory that cannot be made surfaces as an
            // IOException from the stream below.
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, comment);
        }
    }

    /** Registers a panel that uses these settings. */
    public void addOwner(Object owner) {
        // Owners are compared with equals, so registering one twice keeps a single entry.
        if (!owners.contains(owner)) {
            owners.add(owner);
        }
    }

    public void removeOwner(Object owner) {
        owners.remove(owner);
    }

    /** Number of panels that use these settings. */
    public int getOwnerCount() {
        return owners.size();
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    // ---- typed helpers ----

    private boolean bool(String key) {
        // Null, or anything other than "true" in any case, reads false.
        return Boolean.parseBoolean(getProperty(key));
    }

    private double dbl(String key) {
        String v = getProperty(key);
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException | NullPointerException ex) {
            // An unparsable value falls back to the built-in default of the key.
            return Double.parseDouble(DEFAULTS.get(key));
        }
    }

    private int integer(String key) {
        String v = getProperty(key);
        try {
            // The value is trimmed. An unparsable value reads the built-in default, or 0 for a key
            // without one.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException | NullPointerException ex) {
            String d = DEFAULTS.get(key);
            return d == null ? 0 : Integer.parseInt(d);
        }
    }

    /**
     * Always persistent; a null value removes the stored value.
     */
    private void set(String key, Object value) {
        setProperty(key, value == null ? null : String.valueOf(value));
    }

    private static String color(Color c) {
        // The alpha channel is dropped and six lowercase hex digits are kept. Color(255, 128, 0)
        // becomes "#ff8000", which Color.decode in molbg reads back.
        return c == null ? null : String.format("#%06x", c.getRGB() & 0xffffff);
    }

    /** The file of a path setting, null if none is stored. */
    private File file(String key) {
        String v = getProperty(key);
        // An empty string is treated like no value.
        return v == null || v.isEmpty() ? null : new File(v);
    }

    private Dimension size(String key) {
        String v = getProperty(key);
        if (v == null) {
            return null;
        }
        // The format is "WxH", e.g. "800x600". Without an 'x', indexOf gives -1 and substring
        // throws. This case and any unparsable number give null.
        int x = v.indexOf('x');
        try {
            return new Dimension(Integer.parseInt(v.substring(0, x).trim()),
                                 Integer.parseInt(v.substring(x + 1).trim()));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ---- drawing ----

    public String getAbsoluteLabelVisible() { return getProperty("absoluteLabelVisible"); }
    public void setAbsoluteLabelVisible(String s) { set("absoluteLabelVisible", s); }
    public int getAromatizeMethod() { return integer("aromatizeMethod"); }
    public void setAromatizeMethod(int m) { set("aromatizeMethod", m); }
    public int getAtomMappingMethod() { return integer("atomMappingMethod"); }
    public void setAtomMappingMethod(int m) { set("atomMappingMethod", m); }

    /** The atom label font, stored as {@code family-STYLE-size} ({@link Font#decode(String)}). */
    public Font getAtomFont() { return Font.decode(getProperty("atomFont")); }

    public void setAtomFont(Font f) {
        // The style names match Font.decode, so getAtomFont reads back what is stored, e.g.
        // "SansSerif-BOLD-14".
        String style = f.isBold() ? (f.isItalic() ? "BOLDITALIC" : "BOLD") : (f.isItalic() ? "ITALIC" : "PLAIN");
        set("atomFont", f.getFamily() + "-" + style + "-" + f.getSize());
    }

    public double getAtomSize() { return dbl("atomsize"); }
    public void setAtomSize(double d) { set("atomsize", d); }
    public double getBallRadius() { return dbl("ballRadius"); }
    public void setBallRadius(double d) { set("ballRadius", d); }
    public double getBoldBondWidth() { return dbl("boldBondWidth"); }
    public void setBoldBondWidth(double d) { set("boldBondWidth", d); }
    public double getBondHashSpacing() { return dbl("bondHashSpacing"); }
    public void setBondHashSpacing(double d) { set("bondHashSpacing", d); }
    public double getBondLength() { return dbl("bondLength"); }
    public void setBondLength(double d) { set("bondLength", d); }
    public double getBondSpacing() { return dbl("bondSpacing"); }
    public void setBondSpacing(double d) { set("bondSpacing", d); }
    public double getWireThickness() { return dbl("wireThickness"); }
    public void setWireThickness(double d) { set("wireThickness", d); }
    public double getStickThickness() { return dbl("stickThickness"); }
    public void setStickThickness(double d) { set("stickThickness", d); }
    public double getMarginSize() { return dbl("marginSize"); }
    public void setMarginSize(double d) { set("marginSize", d); }
    public int getFogFactor() { return integer("fogFactor"); }
    public void setFogFactor(int f) { set("fogFactor", f); }
    public boolean isAutomaticFogEnabled() { return bool("automaticFogEnabled"); }
    public void setAutomaticFogEnabled(boolean b) { set("automaticFogEnabled", b); }
    public String getDownWedge() { return getProperty("downWedge"); }
    public void setDownWedge(String s) { set("downWedge", s); }
    public String getCoordinateBondStyle() { return getProperty("coordinateBondStyle"); }
    public void setCoordinateBondStyle(String s) { set("coordinateBondStyle", s); }
    public String getCoordinateBondStyleAtMulticenter() { return getProperty("coordinateBondStyleAtMulticenter"); }
    public void setCoordinateBondStyleAtMulticenter(String s) { set("coordinateBondStyleAtMulticenter", s); }
    public String getPeptideDisplayType() { return getProperty("peptideDisplayType"); }
    public void setPeptideDisplayType(String s) { set("peptideDisplayType", s); }
    public String getRLogicVisible() { return getProperty("rLogicVisible"); }
    public void setRLogicVisible(String s) { set("rLogicVisible", s); }
    public boolean isDisplayChargeWithCircle() { return bool("chargeWithCircle"); }
    public void setDisplayChargeWithCircle(boolean b) { set("chargeWithCircle", b); }
    public boolean isDisplayLonePairsAsLine() { return bool("lonePairsAsLine"); }
    public void setDisplayLonePairsAsLine(boolean b) { set("lonePairsAsLine", b); }
    public boolean isLonePairAutoCalc() { return bool("lonePairsAutoCalc"); }
    public void setLonePairAutoCalc(boolean b) { set("lonePairsAutoCalc", b); }
    public boolean isAminoAcidBondColoringEnabled() { return bool("aminoAcidBondColoring"); }
    public void setAminoAcidBondColoringEnabled(boolean b) { set("aminoAcidBondColoring", b); }
    public boolean isMPVisible() { return bool("MPVisible"); }
    public void setMPVisible(boolean b) { set("MPVisible", b); }
    public boolean isValenceErrorVisible() { return bool("valenceErrorVisible"); }
    public void setValenceErrorVisible(boolean b) { set("valenceErrorVisible", b); }
    public boolean isValenceErrorVisibleInView() { return bool("valenceErrorVisibleInView"); }
    public void setValenceErrorVisibleInView(boolean b) { set("valenceErrorVisibleInView", b); }
    public void setLigandErrorVisible(boolean b) { set("ligandErrorVisible", b); }
    public void setAtomPropertiesVisible(boolean b) { set("atomPropertiesVisible", b); }
    public void setValencePropertyVisible(boolean b) { set("valencePropertyVisible", b); }
    public void setEZVisible(boolean b) { set("ezVisible", b); }
    public void setChiralitySupport(String s) { set("chiralitySupport", s); }

    // ---- sketcher and viewer appearance ----

    public String getSketchAnyBond() { return getProperty("sketchAnyBond"); }
    public void setSketchAnyBond(String s) { set("sketchAnyBond", s); }
    public String getViewAnyBond() { return getProperty("viewAnyBond"); }
    public void setViewAnyBond(String s) { set("viewAnyBond", s); }
    public String getSketchCarbonVisibility() { return getProperty("sketchCarbonVisibility"); }
    public String getViewCarbonVisibility() { return getProperty("viewCarbonVisibility"); }
    public String getSketchLigandOrderVisibility() { return getProperty("sketchLigandOrderVisibility"); }
    public String getViewLigandOrderVisibility() { return getProperty("viewLigandOrderVisibility"); }
    public void setSketchColorScheme(String s) { set("sketchColorScheme", s); }
    public void setViewColorScheme(String s) { set("viewColorScheme", s); }
    public void setSketchImplicitH(String s) { set("sketchImplicitH", s); }
    public void setViewImplicitH(String s) { set("viewImplicitH", s); }
    public void setSketchMolbg2d(Color c) { set("sketchMolbg2d", color(c)); }
    public void setSketchMolbg3d(Color c) { set("sketchMolbg3d", color(c)); }
    public void setViewMolbg2d(Color c) { set("viewMolbg2d", color(c)); }
    public void setViewMolbg3d(Color c) { set("viewMolbg3d", color(c)); }
    public void setSketchRendering2d(String s) { set("sketchRendering2d", s); }
    public void setSketchRendering3d(String s) { set("sketchRendering3d", s); }
    public void setViewRendering2d(String s) { set("viewRendering2d", s); }
    public void setViewRendering3d(String s) { set("viewRendering3d", s); }
    public void setViewNavmode2d(String s) { set("viewNavmode2d", s); }
    public void setViewNavmode3d(String s) { set("viewNavmode3d", s); }
    public void setSketchArrowHeadLength(double d) { set("sketchArrowHeadLength", d); }
    public void setSketchArrowHeadWidth(double d) { set("sketchArrowHeadWidth", d); }
    public void setSketchArrowTailLength(double d) { set("sketchArrowTailLength", d); }
    public void setSketchArrowTailWidth(double d) { set("sketchArrowTailWidth", d); }
    public int getViewLayout() { return integer("viewLayout"); }

    // ---- behaviour ----

    public String getClean2dOpts() { return getProperty("clean2dOpts"); }
    public void setClean2dOpts(String s) { set("clean2dOpts", s); }
    public String getClean3dOpts() { return getProperty("clean3dOpts"); }
    public void setClean3dOpts(String s) { set("clean3dOpts", s); }
    public boolean isCleanHOptionEnabled() { return bool("cleanHOptionEnabled"); }
    public void setCleanHOptionEnabled(boolean b) { set("cleanHOptionEnabled", b); }
    public String getCopyAsFormat() { return getProperty("copyAsFormat"); }
    public void setCopyAsFormat(String s) { set("copyAsFormat", s); }
    public void setDefaultSaveFormat(String s) { set("defaultSaveFormat", s); }
    public String getDocumentStyleName() { return getProperty("documentStyleName"); }
    public void setDocumentStyleName(String s) { set("documentStyleName", s); }
    public void setDocumentStyleName(String s, boolean persist) { setProperty("documentStyleName", s, persist); }
    public String getAnalysisBoxTerms() { return getProperty("analysisBoxTerms"); }
    public void setAnalysisBoxTerms(String s) { set("analysisBoxTerms", s); }
    public boolean isAutomaticReactionEnabled() { return bool("automaticReactionEnabled"); }
    public void setAutomaticReactionEnabled(boolean b) { set("automaticReactionEnabled", b); }
    public boolean isExperimentalFeaturesAreAllowed() { return bool("experimentalFeatures"); }
    public boolean isStartupSelectorShown() { return bool("startupSelectorShown"); }
    public boolean isvalidateSgroupsAtCreation() { return bool("validateSgroupsAtCreation"); }
    public void setvalidateSgroupsAtCreation(boolean b) { set("validateSgroupsAtCreation", b); }
    public boolean getSaveGUIPropertiesInMRV() { return bool("saveGUIPropertiesInMRV"); }
    public void setSaveGUIPropertiesInMRV(boolean b) { set("saveGUIPropertiesInMRV", b); }
    public boolean getSaveLoadZoomFactorToMRV() { return bool("saveLoadZoomFactorToMRV"); }
    public void setSaveLoadZoomFactorToMRV(boolean b) { set("saveLoadZoomFactorToMRV", b); }
    public void setAutoCheckStructure(boolean b) { set("autoCheckStructure", b); }
    public void setBondDraggedAlong(boolean b) { set("bondDraggedAlong", b); }

    // ---- services ----

    public String getCheckerConfigURL() { return getProperty("checkerConfigURL"); }
    public void setCheckerConfigURL(String s) { set("checkerConfigURL", s); }
    public void setCheckerConfigFileName(String s) { set("checkerConfigFileName", s); }
    public String getServicesConfigURL() { return getProperty("servicesConfigURL"); }
    public void setServicesConfigURL(String s) { set("servicesConfigURL", s); }
    public String getNameIOServiceURL() { return getProperty("nameIOServiceURL"); }
    public void setNameIOServiceURL(String s) { set("nameIOServiceURL", s); }

    /** The image import service URL; given on the command line it holds for this session only. */
    public String getImageImportServiceURL() { return getProperty("imageImportServiceURL"); }
    /**
     * Transient, so save never writes it. Null clears the session value and shows any persistent
     * one.
     */
    public void setImageImportServiceURL(String s) { setProperty("imageImportServiceURL", s, false); }

    // ---- sketcher files and behaviour ----

    public String getDefaultSaveFormat() { return getProperty("defaultSaveFormat"); }
    public double getSketchArrowHeadLength() { return dbl("sketchArrowHeadLength"); }
    public double getSketchArrowHeadWidth() { return dbl("sketchArrowHeadWidth"); }
    public double getSketchArrowTailLength() { return dbl("sketchArrowTailLength"); }
    public double getSketchArrowTailWidth() { return dbl("sketchArrowTailWidth"); }
    public String getSketchColorScheme() { return getProperty("sketchColorScheme"); }
    public String getSketchImplicitH() { return getProperty("sketchImplicitH"); }
    public void setSketchCarbonVisibility(String s) { set("sketchCarbonVisibility", s); }
    public void setSketchLigandOrderVisibility(String s) { set("sketchLigandOrderVisibility", s); }
    public File getSketchLoadWorkingDir() { return file("sketchLoadWorkingDir"); }
    public void setSketchLoadWorkingDir(String s) { set("sketchLoadWorkingDir", s); }
    public File getSketchSaveWorkingDir() { return file("sketchSaveWorkingDir"); }
    public void setSketchSaveWorkingDir(String s) { set("sketchSaveWorkingDir", s); }
    /** {@code "withAtom"} when deleting a terminal bond also deletes its end atom. */
    public String getTerminalBondDeletionStyle() { return getProperty("terminalBondDeletionStyle"); }
    public void setTerminalBondDeletionStyle(String s) { set("terminalBondDeletionStyle", s); }
    public boolean isAdvancedSave() { return bool("advancedSave"); }
    public void setAdvancedSave(boolean b) { set("advancedSave", b); }
    public boolean isAutoCheckStructure() { return bool("autoCheckStructure"); }
    public boolean isSaveBOM() { return bool("saveBOM"); }
    public boolean isZoomToScaffoldOnLoad() { return bool("zoomToScaffoldOnLoad"); }
    public void setZoomToScaffoldOnLoad(boolean b) { set("zoomToScaffoldOnLoad", b); }
    public void setAllowExperimentalFeatures(boolean b) { set("experimentalFeatures", b); }
    public void setStartupSelectorShown(boolean b) { set("startupSelectorShown", b); }
    /**
     * Stored as "WxH", the form that size() parses.
     */
    public void setLastSketchFrameSize(Dimension d) { set("lastSketchFrameSize", d.width + "x" + d.height); }
    public void setLastViewFrameSize(Dimension d) { set("lastViewFrameSize", d.width + "x" + d.height); }

    /** The recently opened sketcher files, newest first (at most {@value #MAX_RECENT_FILES}). */
    public List<String> getSketchRecentFileList() {
        return recentFiles("sketchRecentFile.");
    }

    /** Puts {@code f} first in the sketcher's recent file list. */
    public void addToSketchRecentFileList(File f) {
        addRecentFile("sketchRecentFile.", f);
    }

    public void removeSketchRecentFile(File f) {
        removeRecentFile("sketchRecentFile.", f);
    }

    /** The recently opened viewer files, newest first (at most {@value #MAX_RECENT_FILES}). */
    public List<String> getViewRecentFileList() {
        return recentFiles("viewRecentFile.");
    }

    /** Puts {@code f} first in the viewer's recent file list. */
    public void addToViewRecentFileList(File f) {
        addRecentFile("viewRecentFile.", f);
    }

    public void removeViewRecentFile(File f) {
        removeRecentFile("viewRecentFile.", f);
    }

    private List<String> recentFiles(String prefix) {
        List<String> l = new ArrayList<>();
        // Reads the slots prefix0 to prefix9. Empty slots are skipped, so the returned list has no
        // gaps.
        for (int i = 0; i < MAX_RECENT_FILES; i++) {
            String f = getProperty(prefix + i);
            if (f != null) {
                l.add(f);
            }
        }
        return l;
    }

    private void addRecentFile(String prefix, File f) {
        List<String> l = recentFiles(prefix);
        // Removed first so that a file already listed moves to the front instead of appearing
        // twice. Entries are compared by absolute path.
        l.remove(f.getAbsolutePath());
        l.add(0, f.getAbsolutePath());
        // After an add the list can hold one more than the limit. Only the first ten are stored,
        // so the oldest entry drops out.
        storeRecentFiles(prefix, l);
    }

    private void removeRecentFile(String prefix, File f) {
        List<String> l = recentFiles(prefix);
        l.remove(f.getAbsolutePath());
        storeRecentFiles(prefix, l);
    }

    private void storeRecentFiles(String prefix, List<String> l) {
        for (int i = 0; i < MAX_RECENT_FILES; i++) {
            // Every slot is written, and null clears the unused ones, so a shorter list leaves no
            // stale entries behind. Each write is persistent and fires its own change event.
            setProperty(prefix + i, i < l.size() ? l.get(i) : null);
        }
    }

    // ---- viewer ----

    public String getViewColorScheme() { return getProperty("viewColorScheme"); }
    public String getViewImplicitH() { return getProperty("viewImplicitH"); }
    public String getViewRendering2d() { return getProperty("viewRendering2d"); }
    public String getViewRendering3d() { return getProperty("viewRendering3d"); }
    public String getViewNavmode2d() { return getProperty("viewNavmode2d"); }
    public String getViewNavmode3d() { return getProperty("viewNavmode3d"); }
    public void setViewCarbonVisibility(String s) { set("viewCarbonVisibility", s); }
    public void setViewLigandOrderVisibility(String s) { set("viewLigandOrderVisibility", s); }
    public void setViewLayout(int type) { set("viewLayout", type); }
    public File getViewLoadWorkingDir() { return file("viewLoadWorkingDir"); }
    public void setViewLoadWorkingDir(String s) { set("viewLoadWorkingDir", s); }
    public File getViewSaveWorkingDir() { return file("viewSaveWorkingDir"); }
    public void setViewSaveWorkingDir(String s) { set("viewSaveWorkingDir", s); }

    /** The viewer's 2D or 3D molecule background; white (2D) or black (3D) if none was stored. */
    public Color getViewMolbg(int dim) {
        // Any dimension other than 3 reads the 2D key and uses the 2D default.
        return molbg(dim == 3 ? "viewMolbg3d" : "viewMolbg2d", dim);
    }

    /** The sketcher's 2D molecule background (white if none was stored). */
    public Color getSketchMolbg2d() {
        return molbg("sketchMolbg2d", 2);
    }

    /** The sketcher's 3D molecule background (black if none was stored). */
    public Color getSketchMolbg3d() {
        return molbg("sketchMolbg3d", 3);
    }

    public String getSketchRendering2d() { return getProperty("sketchRendering2d"); }
    public String getSketchRendering3d() { return getProperty("sketchRendering3d"); }

    private Color molbg(String key, int dim) {
        String v = getProperty(key);
        try {
            // A stored value is decoded as a color string such as "#ff8000". A missing or
            // unparsable value gives the default background.
            return v != null ? Color.decode(v.trim()) : (dim == 3 ? Color.black : Color.white);
        } catch (NumberFormatException ex) {
            return dim == 3 ? Color.black : Color.white;
        }
    }

    // ---- windows and printing ----

    /** The sketcher frame size the user last left ({@code WxH}), null if none was stored. */
    public Dimension getLastSketchFrameSize() { return size("lastSketchFrameSize"); }
    public Dimension getLastViewFrameSize() { return size("lastViewFrameSize"); }

    /**
     * The page format stored for {@code prefix} (orientation and paper size and imageable area in
     * points), or a default A4 portrait page.
     */
    public PageFormat getPageFormat(String prefix) {
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        // A4 in points (210 x 297 mm at 72 points per inch) with half-inch margins. That is 36 on
        // every side, so the imageable size is the paper size less 72.
        paper.setSize(595.3, 841.9);
        paper.setImageableArea(36, 36, 595.3 - 72, 841.9 - 72);
        String v = getProperty(prefix + ".pageFormat");
        if (v != null) {
            // Stored as orientation, paper width and height, then imageable x, y, width and
            // height, all in points. Fewer than seven fields, or a bad number, throws and is
            // caught below.
            String[] f = v.split(",");
            try {
                pf.setOrientation(Integer.parseInt(f[0]));
                paper.setSize(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
                paper.setImageableArea(Double.parseDouble(f[3]), Double.parseDouble(f[4]),
                                       Double.parseDouble(f[5]), Double.parseDouble(f[6]));
            } catch (RuntimeException ex) {
                // malformed entry: default page
            }
        }
        pf.setPaper(paper);
        return pf;
    }

    public void setPageFormat(PageFormat pf, String prefix) {
        Paper p = pf.getPaper();
        set(prefix + ".pageFormat", pf.getOrientation() + "," + p.getWidth() + "," + p.getHeight() + ","
            + p.getImageableX() + "," + p.getImageableY() + "," + p.getImageableWidth() + ","
            + p.getImageableHeight());
    }
}
