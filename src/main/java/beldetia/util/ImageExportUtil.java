/*
 * Builds export option strings from user settings and drives a shared native EMF exporter.
 * mergeProperties flattens UserSettings, GUI properties and image bounds into one Properties map,
 * and createImageExporterParameter turns such a map into a comma-separated option list. That list
 * is placed after the format prefix, and any options already in the format string go at the end.
 * The EMF methods share static state: startEMFGenerator warms the exporter up on a background
 * thread, ensureGeneratorState waits for that thread, and createEMF and generateEMFToFile then
 * reuse the single exporter. Any failure clears newEMFGeneratorEnabled, and nothing in this class
 * sets it back to true.
 */
package beldetia.util;

import beldetia.common.util.ColorPrinter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static-only helper; every member is static, so all callers share the EMF exporter and its flags.
 */
public class ImageExportUtil {

    /**
     * Maps a settings key to the option prefix that its value is glued onto, e.g. bondLength=1.5
     * becomes "bondl1.5,". The map is a HashMap, so these options come out in no fixed order.
     */
    private static final Map<String, String> EXPORT_PARAM_VALUED_KEYS;

    static {
        EXPORT_PARAM_VALUED_KEYS = new HashMap<>();
        EXPORT_PARAM_VALUED_KEYS.put("imageScale", "scale");
        EXPORT_PARAM_VALUED_KEYS.put("maxScale", "maxscale");
        EXPORT_PARAM_VALUED_KEYS.put("atomsize", "atsiz");
        /*
         * (Optional) font of atoms. This parameter consists of three parts:
         * font name, style (bold, italic or plain) and font size. The parts can
         * be separated by spaces or colon. Atom symbol uses the font name and
         * font size from this property.
         *
         * e.g.::atomFont:Helvetica,plain,20
         */
        EXPORT_PARAM_VALUED_KEYS.put("atomFont", "atomFont:");
        /*
         * (Optional) font of charges. This parameter consists of three parts:
         * font name, style (bold, italic or plain) and font size. The parts can
         * be separated by spaces or colon. Chemical symbols, charges,
         * mass-number and atom-numbers (indices) use the font name and font size
         * from this property.
         *
         * e.g.::chargeFont:Helvetica,plain,20
         */
        EXPORT_PARAM_VALUED_KEYS.put("chargeFont", "chargeFont:");
        /*
         * Font size of the charge labels.
         */
        EXPORT_PARAM_VALUED_KEYS.put("chargeSize", "chargeFontSize");

        EXPORT_PARAM_VALUED_KEYS.put("boldBondWidth", "boldbondw");
        EXPORT_PARAM_VALUED_KEYS.put("bondLength", "bondl");
        EXPORT_PARAM_VALUED_KEYS.put("bondSpacing", "bondw");
        EXPORT_PARAM_VALUED_KEYS.put("bondHashSpacing", "bondHashSpacing");
        EXPORT_PARAM_VALUED_KEYS.put("wireThickness", "wireThickness");

        EXPORT_PARAM_VALUED_KEYS.put("stickThickness", "stickThickness");
        EXPORT_PARAM_VALUED_KEYS.put("ballRadius", "ballRadius");

        EXPORT_PARAM_VALUED_KEYS.put("atomNumberingType", "atomNumberingType");

        EXPORT_PARAM_VALUED_KEYS.put("downWedge", "downwedge_");

        EXPORT_PARAM_VALUED_KEYS.put("coordinateBondStyle", "coordBondStyle_");
        EXPORT_PARAM_VALUED_KEYS.put("coordinateBondStyleAtMulticenter", "coordBondStyleAtMulticenter_");
        
        EXPORT_PARAM_VALUED_KEYS.put("fogFactor", "fogFactor");
    }

    /**
     * Maps a settings key to a bare option word that is emitted only when the setting parses as
     * Boolean true, case-insensitively, e.g. transbg="TRUE" gives "transbg,"; absent or any other
     * value emits nothing.
     */
    private static final Map<String, String> EXPORT_PARAM_SWITCH_KEYS;

    static {
        EXPORT_PARAM_SWITCH_KEYS = new HashMap<>();
        EXPORT_PARAM_SWITCH_KEYS.put("noAntialias", "noantialias");
        /*
         * Specifies if mapping info should be exported. Use `false` or `true`
         * as the value. Mapping info is part of the atom properties.
         */
        EXPORT_PARAM_SWITCH_KEYS.put("atomMappingVisible", "amap");
        /*
         * Specifies if atom numbering should be exported. Use `false` or `true`
         * as the value.
         */
        EXPORT_PARAM_SWITCH_KEYS.put("atomNumbersVisible", "anum");
        EXPORT_PARAM_SWITCH_KEYS.put("atomPropertiesVisible", "aprop");
        EXPORT_PARAM_SWITCH_KEYS.put("valencePropertyVisible", "valprop");
        EXPORT_PARAM_SWITCH_KEYS.put("ligandErrorVisible", "liganderr");
        EXPORT_PARAM_SWITCH_KEYS.put("EZVisible", "ez");
        EXPORT_PARAM_SWITCH_KEYS.put("mpVisible", "mp");
        EXPORT_PARAM_SWITCH_KEYS.put("grinvVisible", "grinvVisible");
        EXPORT_PARAM_SWITCH_KEYS.put("bondLengthVisible", "bondLengthVisible");
        EXPORT_PARAM_SWITCH_KEYS.put("absLabelVisible", "absLabelVisible");
        EXPORT_PARAM_SWITCH_KEYS.put("transbg", "transbg");
        EXPORT_PARAM_SWITCH_KEYS.put("lonePairsAsLine", "lonePairsAsLine");
        EXPORT_PARAM_SWITCH_KEYS.put("chargeWithCircle", "chargeWithCircle");
        EXPORT_PARAM_SWITCH_KEYS.put("zeroBasedAtomIndexing", "zeroBasedAtomIndexing");
    }

    /**
     * Starts true and is cleared by every failure path; while false, exports return null or false
     * and the option string always gets "wireframe" as its rendering.
     */
    private static boolean newEMFGeneratorEnabled = true;
    /**
     * The single exporter shared by all EMF calls; the loader thread assigns it, and it stays null
     * until initialization succeeds and again after release.
     */
    private static EMFExporter emfExporter;
    /**
     * Keeps startEMFGenerator from spawning a second loader; releaseNewEMFGenerator clears it so a
     * later call can start again.
     */
    private static boolean emfExporterStarted = false;
    /**
     * Last initialization thread; it is joined before use and before release and is never cleared,
     * so later joins return at once.
     */
    private static Thread loader = null;
    private static Logger log = ClipboardHandler.getLog();

    /**
     * Blocks instantiation, since the class has only static members.
     */
    private ImageExportUtil() {
    }

    /**
     * The format parameter is constructed based on the UserSettings The method
     * extracts only the export parameters from the UserSettings and the default
     * settings for every format. These parameters are overwritten by the
     * original parameters passed to the client export at the beginning of the
     * export process.
     *
     * Furthermore, it adds the original format string parameter to the end of
     * the returned file type parameter string.
     *
     * @param settings the userSettings
     * @param format original output format
     * @param doc document whose set colors are exported, may be null
     * @return fully qualified parameter string for export method
     */
    public static String createImageExporterParameter(Properties settings, String format, MDocument doc) {
        StringBuilder sb = new StringBuilder();
        String fmt = null;
        // A trailing comma is dropped only when no settings will be appended, e.g. "png," becomes
        // "png".
        if (format.endsWith(",") && settings == null) {
            fmt = format.substring(0, format.length() - 1);
        } else {
            fmt = format;
        }

        // Splits "png:w100" at index 3 into prefix "png:" and suffix "w100". The generated options
        // follow the prefix, and the suffix is appended last, so the caller's own options come
        // after the generated ones.
        int colonIndex = getSeparationIndexOfFormatString(fmt);

        String prefix = fmt;
        String suffix = "";

        // A colon in last position, as in "png:", leaves the whole string as the prefix with an
        // empty suffix.
        if (colonIndex != fmt.length() - 1 && colonIndex != -1) {
            prefix = fmt.substring(0, colonIndex + 1).trim();
            suffix = fmt.substring(colonIndex + 1).trim();
        }

        sb.append(prefix);

        if (settings != null) {

            // Saved because an explicit width or height removes imageScale from the caller's map
            // so that no "scale" option is emitted; the value is put back near the end of the
            // method.
            String imageScale = settings.getProperty("imageScale");

            // Adds the options separator when the format has none, or when its only colon belongs
            // to base64, e.g. "base64:png" becomes "base64:png:".
            if (!fmt.contains(":") || (fmt.startsWith("base64:") && countOccurences(fmt, ":") == 1)) {
                sb.append(":");
            }
            // Width 300 gives "w300,"; height works the same way with "h".
            if (settings.get("width") != null) {
                sb.append("w");
                sb.append(settings.get("width"));
                sb.append(",");
                settings.remove("imageScale");
            }
            if (settings.get("height") != null) {
                sb.append("h");
                sb.append(settings.get("height"));
                sb.append(",");
                settings.remove("imageScale");
            }
            if (settings.get("marginSize") != null) {
                sb.append("marginSize");
                sb.append(settings.get("marginSize"));
                sb.append(",");
            }
            // Boolean.valueOf(null) is false, so a missing setting also disables amino acid bond
            // coloring.
            if (!Boolean.valueOf((String) settings.get("aminoAcidBondColoringEnabled"))) {
                sb.append("disableAminoAcidBondColoring,");
            }
            /**
             * Set colors based on the set(s) of the molecule.
             */
            if ("true".equals(settings.get("setColoringEnabled")) && doc != null) {
                sb.append("setcolors");
                // The colon after "setcolors" is written only if at least one atom, bond or extra
                // label set exists.
                if (doc.getAtomSetSize() > 0 || doc.getBondSetSize() > 0 || doc.getExtraLabelSetSize() > 0) {
                    sb.append(":");
                }
                for (int i = 0; i < doc.getAtomSetSize(); i++) {
                    // Sets whose RGB is -1 are skipped; each other set adds a letter, its index
                    // and its color, each followed by a colon.
                    if (doc.getAtomSetRGB(i) != -1) {
                        sb.append("a" + i + ":" + ColorPrinter.toString(doc.getAtomSetRGB(i)) + ":");
                    }
                }
                for (int i = 0; i < doc.getBondSetSize(); i++) {
                    if (doc.getBondSetRGB(i) != -1) {
                        sb.append("b" + i + ":" + ColorPrinter.toString(doc.getBondSetRGB(i)) + ":");
                    }
                }
                for (int i = 0; i < doc.getExtraLabelSetSize(); i++) {
                    if (doc.getExtraLabelSetRGBs(i) != -1) {
                        sb.append("l" + i + ":" + ColorPrinter.toString(doc.getExtraLabelSetRGBs(i)) + ":");
                    }
                }
                // Drops the final colon: "setcolors:a0:<color>:" becomes "setcolors:a0:<color>",
                // and a bare "setcolors:" with every set at -1 becomes "setcolors".
                if (sb.lastIndexOf(":") == sb.length() - 1) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append(",");
            }
            try {
                // Values 0 to 3 map to a chirality option and other numbers add nothing; a missing
                // or non-numeric value makes parseInt throw NumberFormatException, which is
                // swallowed.
                int support = Integer.parseInt((String) settings.get("chiralitySupport"));
                switch (support) {
                    case 0:
                        sb.append("chiral_off,");
                        break;
                    case 1:
                        sb.append("chiral_selected,");
                        break;
                    case 2:
                        sb.append("chiral_all,");
                        break;
                    case 3:
                        sb.append("chiral_allPossible,");
                        break;
                }
            } catch (NumberFormatException nfe) {
            }
            // Runs after the width and height checks, so a removed imageScale is not emitted here.
            for (Map.Entry<String, String> entry : EXPORT_PARAM_VALUED_KEYS.entrySet()) {
                if (settings.get(entry.getKey()) != null) {
                    sb.append(entry.getValue() + settings.get(entry.getKey()) + ",");
                }
            }
            // Exact string matches: only "false" hides R-groups and only "off" hides R-logic.
            if ("false".equals(settings.get("rgroupsVisible"))) {
                sb.append("noRGroups,");
            }
            if ("off".equals(settings.get("rLogicVisible"))) {
                sb.append("noRLogic,");
            }
            // isSketcher picks the sketch* keys over the view* keys. With no dimension, the sketch
            // branch uses the 2D background and the view branch uses the 3D one.
            if (Boolean.valueOf((String) settings.get("isSketcher"))) {
                if (settings.get("sketchImplicitH") != null) {
                    sb.append("H_" + settings.get("sketchImplicitH") + ",");
                }
                if (settings.get("sketchAnyBond") != null) {
                    sb.append("anybond_" + settings.get("sketchAnyBond") + ",");
                }
                if (settings.get("sketchCarbonVisibility") != null) {
                    sb.append("cv_" + settings.get("sketchCarbonVisibility") + ",");
                }
                // A non-numeric dimension makes parseInt throw NumberFormatException out of this
                // method; here and in the view branch it is not caught.
                if (settings.get("dimension") != null && Integer.parseInt((String) settings.get("dimension")) >= 3) {
                    // The background color is emitted as a bare value, e.g. "#336699,", only when
                    // it differs by exact string from the default: black for 3D, white for 2D.
                    if (settings.get("sketchMolbg3d") != null && !settings.get("sketchMolbg3d").equals("#000000")) {
                        sb.append(settings.get("sketchMolbg3d") + ",");
                    }
                } else {
                    if (settings.get("sketchMolbg2d") != null && !settings.get("sketchMolbg2d").equals("#ffffff")) {
                        sb.append(settings.get("sketchMolbg2d") + ",");
                    }
                }
                if ("true".equals(settings.get("valenceErrorVisible"))) {
                    sb.append("valenceErrorVisible,");
                }
                if (settings.get("sketchLigandOrderVisibility") != null) {
                    String val = settings.getProperty("sketchLigandOrderVisibility");
                    // Only "showOnlyWithDefinition" is shortened, giving
                    // "ligandOrderVisibility_withDef,"; other values pass through unchanged.
                    if (val.equals("showOnlyWithDefinition")) {
                        val = "withDef";
                    }
                    sb.append("ligandOrderVisibility_" + val + ",");
                }
                if (settings.get("sketchColorScheme") != null) {
                    // The color scheme value is emitted bare; mergeProperties copies a GUI
                    // colorScheme into both scheme keys, so either branch finds it.
                    sb.append(settings.get("sketchColorScheme") + ",");
                }
            } else {
                if (settings.get("viewImplicitH") != null) {
                    sb.append("H_" + settings.get("viewImplicitH") + ",");
                }
                if (settings.get("viewAnyBond") != null) {
                    sb.append("anybond_" + settings.get("viewAnyBond") + ",");
                }
                if (settings.get("viewCarbonVisibility") != null) {
                    sb.append("cv_" + settings.get("viewCarbonVisibility") + ",");
                }
                if (settings.get("dimension") != null && Integer.parseInt((String) settings.get("dimension")) < 3) {
                    if (settings.get("viewMolbg2d") != null && !settings.get("viewMolbg2d").equals("#ffffff")) {
                        sb.append(settings.get("viewMolbg2d") + ",");
                    }
                } else {
                    if (settings.get("viewMolbg3d") != null && !settings.get("viewMolbg3d").equals("#000000")) {
                        sb.append(settings.get("viewMolbg3d") + ",");
                    }
                }
                if ("true".equals(settings.get("valenceErrorVisibleInView"))) {
                    sb.append("valenceErrorVisible,");
                }
                if (settings.get("viewLigandOrderVisibility") != null) {
                    String val = settings.getProperty("viewLigandOrderVisibility");
                    if (val.equals("showOnlyWithDefinition")) {
                        val = "withDef";
                    }
                    sb.append("ligandOrderVisibility_" + val + ",");
                }
                if (settings.get("viewColorScheme") != null) {
                    sb.append(settings.get("viewColorScheme") + ",");
                }
            }
            // Runs for both sketcher and viewer settings.
            for (Map.Entry<String, String> entry : EXPORT_PARAM_SWITCH_KEYS.entrySet()) {
                if (Boolean.valueOf((String) settings.get(entry.getKey()))) {
                    sb.append(entry.getValue() + ",");
                }
            }

            // Lone pairs: "lp" when they are calculated automatically, "lpexpl" otherwise.
            if (Boolean.valueOf((String) settings.get("lonePairsVisible"))) {
                // A missing lonePairsAutoCalc counts as false and so yields "lpexpl".
                if (!Boolean.valueOf((String) settings.get("lonePairsAutoCalc"))) {
                    sb.append("lpexpl,");
                } else {
                    sb.append("lp,");
                }
            }
            // noatsym needs a numeric dimension above 2 and noAtomSymbols3D true; a missing
            // dimension skips it.
            if (settings.get("dimension") != null && Integer.parseInt((String) settings.get("dimension")) > 2
                    && Boolean.valueOf((String) settings.get("noAtomSymbols3D"))) {
                sb.append("noatsym,");
            }
            // Built from the original format, not the trimmed one. The equality checks below match
            // only a bare name such as "PNG", not "png:w100", while the nosource regex below
            // matches anywhere.
            String lowerCaseFormat = StringUtil.toLowerCase(format);
            if (null != settings.get("bitrate") && lowerCaseFormat.equals("png")) {
                // A non-numeric bitrate throws NumberFormatException; 8 is re-emitted in base 10
                // as "b8,".
                int i = Integer.parseInt(settings.getProperty("bitrate"));
                sb.append("b" + Long.toString(i, 10) + ",");
            }

            // <editor-fold defaultstate="collapsed" desc="nosource marked">
            if ("true".equals(settings.getProperty("nosource"))) {
                // find() matches a substring, so "base64:png" and "svgz" both qualify.
                Pattern p = Pattern.compile("(jpg|jpeg|png|svg|svgz)");
                Matcher m = p.matcher(lowerCaseFormat);
                if (m.find()) {
                    sb.append("nosource,");
                }
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="svg compression">
            if ("true".equals(settings.getProperty("useCompression"))
                    && (lowerCaseFormat.equals("svg"))) {
                sb.append("compressionEnabled,");
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="svg headless mode">
            if ("true".equals(settings.getProperty("headless"))
                    && (lowerCaseFormat.equals("svg"))) {
                sb.append("headless,");
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="jpeg compression level">
            if (null != settings.getProperty("compressionLevel")
                    && (lowerCaseFormat.equals("jpeg")
                    || lowerCaseFormat.equals("jpg"))) {
                sb.append("compressionLevel_" + settings.getProperty("compressionLevel") + ",");
            }
            // </editor-fold>
            // <editor-fold defaultstate="collapsed" desc="1-letter peptide display">
            if ("1-letter".equals(settings.getProperty("peptideDisplayType"))) {
                sb.append("oneLetterPeptideDisplay,");
            }
            // </editor-fold>
            // Default rendering method
            if (newEMFGeneratorEnabled && settings.get("rendering") != null) {
                sb.append(settings.get("rendering"));
            } else { // If new generator is disabled, use the old one.
                sb.append("wireframe");
            }

            // Restores the value removed for width or height, so after the call the caller's map
            // holds its original imageScale; an empty value is not restored.
            if (imageScale != null && !imageScale.isEmpty()) {
                settings.setProperty("imageScale", imageScale);
            }

        }
        // The suffix is joined with a comma, e.g. "png:w100" with width 300 gives
        // "png:w300,...,wireframe,w100".
        if (!"".equals(suffix)) {
            sb.append(",");
        }
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Returns the index of the colon that separates the format from its options, or -1 for no
     * split. Any format containing both "emf" and "ole" is never split. For base64, "base64:png"
     * gives -1 and "base64:png:w100" gives 10. Otherwise only exactly one colon splits, so
     * "png:a:b" gives -1.
     */
    private static int getSeparationIndexOfFormatString(String fmt) {

        if (fmt.contains("emf") && fmt.contains("ole")) {
            return -1;
        }

        int colonCount = countOccurences(fmt, ":");

        if (fmt.contains("base64")) {
            if (colonCount == 1) {
                return -1;
            } else if (colonCount == 2) {
                return fmt.lastIndexOf(":");
            }
        }
        if (colonCount == 1) {
            return fmt.lastIndexOf(":");
        } else {
            return -1;
        }

    }

    /**
     * Counts matches by moving one character past each match, so overlapping matches count: "aaa"
     * holds "aa" twice. For "png:w:h" and ":", the start index goes 0, 4, 6 and the count is 2.
     */
    private static int countOccurences(String fmt, String string) {
        if (!fmt.contains(string)) {
            return 0;
        }

        int occurences = 0;

        for (int fromIndex = 0; fromIndex < fmt.length() && fmt.substring(fromIndex).contains(string); fromIndex += (fmt.substring(fromIndex)).indexOf(string) + 1) {
            occurences++;
        }
        return occurences;
    }

    /**
     * Merges the UserSettings with the MPropertyContainer object. Furthermore,
     * it calculates the image scale and image resolution size parameters
     * according to the MolPainterCommon.DEFAULT_PAINT_SCALE.
     *
     * @param settings the userSettings
     * @param guiprops GUI properties to merge, may be null
     * @param r bounds used for the image width and height, may be null
     * @return the general UserSettings
     */
    public static Properties mergeProperties(UserSettings settings, MPropertyContainer guiprops, Rectangle r) {
        // Copies the user settings first so that the GUI properties set afterwards overwrite keys
        // of the same name.
        Properties props = new Properties();
        for (Map.Entry<String, String> e : settings.getPropertyMap().entrySet()) {
            props.setProperty(e.getKey(), e.getValue());
        }

        // Rescales the stored scale relative to the painter's default; an absent scale or one
        // equal to DEFAULT_PAINT_SCALE becomes 18.0. A non-numeric value throws
        // NumberFormatException.
        double currentImageScale = Double.parseDouble(props.getProperty("imageScale",
                String.valueOf(MolPainterCommon.DEFAULT_PAINT_SCALE)));
        props.setProperty("imageScale",
                String.valueOf(currentImageScale / MolPainterCommon.DEFAULT_PAINT_SCALE * 18.0));

        // A GUI imageScale replaces the rescaled value as is, without this conversion.
        if (guiprops != null) {
            String[] gpkeys = guiprops.getKeys();
            for (int i = 0; i < gpkeys.length; ++i) {
                props.setProperty(gpkeys[i], MPropHandler.convertToString(guiprops, gpkeys[i]));
            }
        }
        if (r != null) {
            // Uses the same factor as the scale; the int cast truncates toward zero. A width or
            // height set here later makes createImageExporterParameter drop the scale option.
            props.setProperty("width",
                    Integer.toString((int) (r.width * 18.0 / MolPainterCommon.DEFAULT_PAINT_SCALE)));
            props.setProperty("height",
                    Integer.toString((int) (r.height * 18.0 / MolPainterCommon.DEFAULT_PAINT_SCALE)));
        }
        if (guiprops != null && guiprops.get("colorScheme") != null) {
            // Copied into both scheme keys so that the sketcher and viewer branches of
            // createImageExporterParameter both see it.
            props.setProperty("sketchColorScheme", MPropHandler.convertToString(guiprops, "colorScheme"));
            props.setProperty("viewColorScheme", MPropHandler.convertToString(guiprops, "colorScheme"));
        }

        return props;
    }

    /**
     * Starts a new thread to load the native library needed for the New EMF
     * Generator to operate.
     *
     */
    public static synchronized void startEMFGenerator() {
        // Synchronized on the class, so concurrent callers cannot start two loaders.
        log.info("Starting native EMF generator infrastructure.");
        if (emfExporterStarted) {
            log.info("Native EMF generator has already started, returning.");
            return;
        }
        // Without platform support the generator is disabled for good, and the check below
        // returns.
        if (!Jacob.getInstance().isSupported()) {
            disableNewEmfGenerator();
        }
        // Returns before emfExporterStarted is set, so later calls repeat these checks and return
        // again.
        if (!newEMFGeneratorEnabled) {
            log.fine("Native EMF generator failed and disabled, returning.");
            return;
        }
        // Start background initialization with low priority (1, vs. ~5 by default)
        // in order to leave main thread some CPU resources.
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    log.fine("Starting native EMF generator infrastructure.");
                    emfExporter = Jacob.getInstance().getEMFExporter();
                    emfExporter.setFormat("mrv");
                    emfExporter.setMolecule(
                            "<?xml version=\"1.0\" ?>" + "<cml><MDocument></MDocument></cml>");
                    emfExporter.setParams("emf");
                    log.fine("Starting export empty molecule to binary format.");
                    emfExporter.exportToEMFBinary();
                    log.fine("Success.");
                } catch (Throwable ex) {
                    log.throwing("ExportUtil", "startEMFGenerator", ex);
                    // Runs on the loader thread; releaseNewEMFGenerator skips joining the current
                    // thread, so this call cannot wait on itself.
                    disableNewEmfGenerator();
                    log.fine("Failure.");
                }
            }
        });
        loader.setPriority(Thread.MIN_PRIORITY);
        loader.start();
        log.fine("Initialization has been enqueued into a background thread.");
        // Set after the thread starts; the thread may still be running, and ensureGeneratorState
        // joins it before use.
        emfExporterStarted = true;
    }

    /**
     * Releases the exporter before clearing the flag; since no code sets the flag back, the
     * generator stays disabled afterwards.
     */
    public static void disableNewEmfGenerator() {
        log.info("Disabling native EMF generator.");
        releaseNewEMFGenerator();
        newEMFGeneratorEnabled = false;
        log.info("Native EMF generator disabled.");
    }

    /**
     * Creates EMF binary image byte stream.
     *
     * @param mrvSource mrv source of the document to be exported
     * @param exporterParamStr parameter string
     * @return byte stream of EMF image
     */
    public static byte[] createEMF(String mrvSource, String exporterParamStr) {
        // Logs the whole source at info level before any work.
        log.info("Creating EMF representation from mrv source:" + mrvSource
                + " with the following options:" + exporterParamStr);
        // Blocks until background initialization has finished and may clear the enabled flag.
        ensureGeneratorState();
        if (newEMFGeneratorEnabled) {
            try {
                log.fine("creating EMF");
                // The shared exporter is configured with format, molecule and parameters, in that
                // order, before each export.
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(mrvSource);
                emfExporter.setParams(exporterParamStr);
                return emfExporter.exportToEMFBinary();
            } catch (Throwable ex) {
                log.throwing("ExportUtil", "createEMF", ex);
                // Clears the flag directly rather than through disableNewEmfGenerator; the method
                // then returns null, as it does when the generator is disabled.
                newEMFGeneratorEnabled = false;
            }
        }
        log.fine("Generator could not be initialized.");
        return null;
    }
    
    /**
     * Works like createEMF but writes to a file and reports success as a boolean; a failure
     * disables the generator and is not logged.
     */
    public static boolean generateEMFToFile(String mrvSource, String exporterParamStr,String fileName) {
        ensureGeneratorState();
        if (newEMFGeneratorEnabled) {
            try {
                emfExporter.setFormat("mrv");
                emfExporter.setMolecule(mrvSource);
                emfExporter.setParams(exporterParamStr);
                emfExporter.exportToFile(fileName);
                return true;
            } catch (Throwable ex) {
                newEMFGeneratorEnabled = false;
                return false;
            }
        }
        return false;
    }
    
    /**
     * Starts initialization if needed, then waits for it. The generator is disabled if platform
     * support is missing, if the exporter is still null after the join, or if the wait is
     * interrupted.
     */
    private static void ensureGeneratorState() {
        log.info("Ensure that the native EMF generator is available.");
        if (!Jacob.getInstance().isSupported()) {
            disableNewEmfGenerator();
        }
        if (!emfExporterStarted) {
            startEMFGenerator();
        }
        try {
            // After a release, loader still refers to the finished thread, so join returns at
            // once.
            if (loader != null) {
                log.fine("Waiting EMF generator initialization finish.");
                loader.join();
            }
            if (emfExporter == null) {
                log.fine("EMF generator could not be started.");
                newEMFGeneratorEnabled = false;
            } else {
                log.fine("EMF generator started.");
            }
        } catch (InterruptedException ex) {
            log.throwing("ExportUtil", "ensureGeneratorState", ex);
            log.fine("Starting of new EMF generator has been cancelled.");
            newEMFGeneratorEnabled = false;
        }

    }
    
    /**
     * Waits for a running initialization unless it is called from the loader itself, then releases
     * the native exporter. Release errors are logged and swallowed, and an interrupted wait is
     * ignored.
     */
    public static void releaseNewEMFGenerator() {
        log.info("Release reference to native EMF generator.");
        if (loader != null && loader != Thread.currentThread()) {
            try {
                loader.join();
            } catch (InterruptedException e) {
            }
        }
        if (emfExporter != null) {
            try {
                emfExporter.release();
            } catch (Throwable t) {
                log.throwing("ImageExportUtil", "releasePermanentResources", t);
            }
        }
        // Clearing both lets the next ensureGeneratorState start a fresh loader, though only while
        // newEMFGeneratorEnabled is still true.
        emfExporter = null;
        emfExporterStarted = false;
        log.info("Native EMF generator released.");
    }
}
