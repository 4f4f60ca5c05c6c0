/*
 * Turns a molecule into a painted image, configured by a format-option string. open puts the
 * option fields back to their defaults and hands the string to the superclass; parseOption reads
 * one option word at a given index and stores it in a field. convert then runs preconvert,
 * initPainter, makeImage and paint in that order, and initPainter turns the stored fields into
 * MolPainter settings. initPainter also writes back imageScale and backgroundColorCode, which
 * makeImage and isAlphaChannelEnabled read, so those two only give current results after
 * initPainter has run for the same options.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.ColorParser;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modules.CreateImage;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MRArrow;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.io.IOException;

/**
 * Handles Image export.
 *
 */
public class ImageExport
        extends MolExportModule {
    /**
     * Option word compared whole in parseOption; when it matches, headless becomes true.
     */
    private final static String HEADLESSPARAM = "headless";

    /**
     * Image size used when neither the image size nor the scale was set
     */
    protected final int DEFAULT_SIZE = 200;

    /**
     * Background color
     */
    protected Color backgroundColor;

    /**
     * Paint the image headless or not
     */
    protected boolean headless;

    /**
     * Flag for keeping the molecule source or not
     */
    public boolean saveSource = true;

    /**
     * flag for the compression feature
     */
    public boolean compressionEnabled = false;

    /**
     * image quality level
     */
    public int qualityValue = 90;

    /**
     * Upper limit on the computed scale, set by the maxscale option. initPainter clamps only when
     * this is positive, so the initial 0.0, or any negative value, means no limit.
     */
    private double maxScale = 0.0;

    /**
     * open sets this to true; the disableAminoAcidBondColoring option clears it, and initPainter
     * passes it to the painter common.
     */
    private boolean aminoAcidBondColoringEnabled;

    /**
     * The visibility status of absolute configuration labels
     */
    private boolean absLabelVisible;

    /**
     * Anybond style.
     */
    private AnyBondStyle anybond;

    /**
     * The main font of the painter
     */
    private MFont atomFont;

    /**
     * The style of atom numbering (if any)
     */
    private int atomNumberingType;

    /**
     * The colors for the atom sets
     */
    private Color[] atomSetColors;

    /**
     * The size of atom symbols
     */
    private double atomSize;

    /**
     * Atom labels will be drawn if true
     */
    private boolean atomSymbolVisible;

    /**
     * The visibility status of atom mapping
     */
    private boolean atommapVisible;

    /**
     * The visibility status of atom properties. (atom, charge, isotope mass number)
     */
    private boolean atompropsVisible;

    /**
     * Color code of background color
     */
    private int backgroundColorCode;

    /**
     * The ball radius in ball and stick mode
     */
    private double ballRadius;

    /**
     * The visibility status of bond length labels
     */
    private boolean bondLengthVisible;

    /**
     * The colors for the bond sets
     */
    private Color[] bondSetColors;

    /**
     * The width of bold bonds in painter units
     */
    private double boldBondWidth;

    /**
     * The desired bond length in points
     */
    private double bondLength;

    /**
     * The minimum space between lines of multiple and aromatic bonds
     * in painter units
     */
    private double bondSpacing;

    /**
     * The distance between lines in bold bond eometrical indicators in painter units
     */
    private double bondHashSpacing;

    /**
     * Carbon visibility. Its values are defined in MolPainterCommons.
     */
    private int carbonVisibility;

    /**
     * Charges will be drawn in a circle if true
     */
    protected boolean chargeWithCircle;

    /**
     * Used by the chargeWithCircle option; protected so a subclass can force circled charges on as
     * well.
     */
    protected void switchOnChargeWithCircle() {
        this.chargeWithCircle = true;
    }

    /**
     * Chirality support model. Its values are defined in MolPainterCommons.
     */
    private int chiralitySupport;

    /**
     * Color scheme. If it is negative, the default (preference set based)
     * one is used. Otherwise it should be the DO_COL* constant of DispOptConsts.
     */
    private int colorScheme;

    /**
     * Style of the coordinate bond. Possible values: "solid" or "arrow".
     */
    private String coordinateBondStyle;

    /**
     * Style of the coordinate bond at multicenter. Possible values: "solid" or "hashed".
     */
    private String coordinateBondStyleAtMulticenter;

    /**
     * Down wedge style.
     */
    private boolean downwedge_mdl;

    /**
     * Extra label set palettes.
     */
    private Color[] extraLabelSetColors;

    /**
     * The visibility status of cis-trans labels
     */
    private boolean ezVisible;

    /**
     * The visibility status of melting point labels
     */
    private boolean mpVisible;

    /**
     * Margin size
     */
    private double marginSize;

    /**
     * The fogfactor of perspective rendering
     */
    private int fogFactor;

    /**
     * The visibility status of G-invariants
     */
    private boolean grinvVisible;

    /**
     * The scale of the image.
     */
    protected double imageScale;

    /**
     * The scale given in the options, or -1 when none was given.
     */
    private double requestedScale = -1;

    /**
     * The size of the image.
     */
    private Rectangle imageSize;

    /**
     * Implicit Hydrogen visibility. Its values are defined in MolPainterCommons.
     */
    private int implicitH;

    /**
     * Peptides are displayed with one letter abbreviations if true
     */
    private boolean isPeptideDisplayWithOneLetterAbbreviation;

    /**
     * The visibility status of ligand error labels
     */
    private boolean ligandErrorVisible;

    /**
     * The option that specifies when to show the ligand order numbers.
     * It has to be one of the "showAlways" or "showOnlyWithDefinition" or "showNever"
     * <br/><b>Default value: showOnlyWithDefinition</b>
     */
    private String ligandOrderVisible;

    /**
     * The lone pair auto calc visibility status
     */
    private boolean lonepairAutoCalc;

    /**
     * The lone pairs are displayed as line
     */
    private boolean lonepairsAsLine;

    /**
     * The lone pair visibility status
     */
    private boolean lonepairsVisible;

    /**
     * The molecule source in mrv format.
     */
    private String molSource = "";

    /**
     * The molecule rendering mode.
     */
    private RenderingStyle renderingStyle;

    /**
     * The visibility status of rgroups
     */
    private boolean rgroupsVisible;

    /**
     * The visibility status of rlogic in an RxnMolecule
     */
    private boolean rlogicVisible;

    /**
     * If it is true, the set palettes are applied on this image
     */
    private boolean setColoringEnabled;

    /**
     * The width of the bond when the rendering mode is ball and stick
     * in painter units
     */
    private double stickThickness;

    /**
     * If <code>true</code> the background is transparent, otherwise the
     * background is opaque
     */
    protected boolean transparency;

    /**
     * The visibility status of valence errors
     */
    private boolean valenceErrorVisible;

    /**
     * The visibility status of valence properties
     */
    private boolean valencePropVisible;

    /**
     * The width of the bond when the rendering mode is wireframe
     * in painter units
     */
    private double wireThickness;

    /**
     * The atoms will be numbered starting from zero.
     */
    private boolean zeroBasedAtomIndexing;

    /**
     * Gives the option fields their defaults so that values from an earlier call do not carry
     * over, and lets the superclass handle fmtopts. After that it keeps the requested scale and
     * completes the image size. A missing side copies the other side. If neither side nor a scale
     * is given, the image becomes DEFAULT_SIZE square.
     */
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        // reset the options to their defaults before parsing
        aminoAcidBondColoringEnabled = true;
        absLabelVisible = false;
        anybond = AnyBondStyle.AUTO;
        atomFont = null;
        atomNumberingType = 0;
        atomSetColors = null;
        atomSize = 0.4;
        atomSymbolVisible = true;
        atommapVisible = false;
        atompropsVisible = false;
        backgroundColor = null;
        backgroundColorCode = -1;
        ballRadius = 0.50;
        bondLengthVisible = false;
        bondSetColors = null;
        boldBondWidth = 5;
        bondLength = 28;
        bondSpacing = 0.18;
        bondHashSpacing = 0.15;
        // 268435456 equals 1 << 28, the same encoding the cv_ option produces for the carbon
        // visibility style at index 1.
        carbonVisibility = 268435456;
        chargeWithCircle = false;
        chiralitySupport = 0;
        // Negative means no scheme was chosen; initPainter then writes 64 into the display options
        // instead.
        colorScheme = -1;
        coordinateBondStyle = "arrow";
        coordinateBondStyleAtMulticenter = "hashed";
        downwedge_mdl = true;
        extraLabelSetColors = null;
        ezVisible = false;
        mpVisible = false;
        marginSize = 10.0;
        fogFactor = 0;
        grinvVisible = false;
        headless = false;
        // -1 marks that no scale option was given; the scale option only stores positive values.
        imageScale = -1;
        // -1 in a side means that side was not set by a w or h option.
        imageSize = new Rectangle(-1, -1);
        // -1 means not set; initPainter then uses level 2.
        implicitH = -1;
        isPeptideDisplayWithOneLetterAbbreviation = false;
        ligandErrorVisible = false;
        ligandOrderVisible = "showOnlyWithDefinition";
        lonepairAutoCalc = true;
        lonepairsAsLine = false;
        lonepairsVisible = false;
        // null makes initPainter fall back to RenderingStyle.WIREFRAME.
        renderingStyle = null;
        rgroupsVisible = true;
        rlogicVisible = true;
        setColoringEnabled = false;
        stickThickness = 0.1;
        transparency = false;
        valenceErrorVisible = false;
        valencePropVisible = false;
        wireThickness = 0.064;
        zeroBasedAtomIndexing = false;
        // Runs after the defaults are set, so anything applied from fmtopts here is not
        // overwritten by them.
        super.open(fmtopts, props);
        // Keeps the scale from the options because initPainter overwrites imageScale with the
        // scale it computes; initPainter checks this copy to see whether a scale was requested.
        requestedScale = imageScale;
        Rectangle d = imageSize;
        // Only a height given: the width copies it, so h150 gives 150 x 150.
        if (d.width < 0 && d.height >= 0) {
            d.width = d.height;
        }
        // Only a width given: the height copies it, so w300 gives 300 x 300.
        if (d.height < 0 && d.width >= 0) {
            d.height = d.width;
        }
        // Neither side nor a scale given: both sides become 200. If only a scale was given, both
        // sides stay -1 and initPainter sizes the image from the drawing bounds.
        if (d.width < 0 && imageScale < 0) {
            d.height = d.width = DEFAULT_SIZE;
        }
        // Always returns null; the settings live in this object's fields.
        return null;
    }


    /**
     * Reads the word that starts at index and runs up to the next space, comma, newline, carriage
     * return or tab, then tests it against each known option in turn. It returns the index just
     * past the text it used. It returns index unchanged when the word is not recognised, and
     * throws IllegalArgumentException when a known option has a bad value.
     */
    protected int parseOption(String opts, int index) throws
            IllegalArgumentException {
        int i = index;
        // Reading a local word opt from opts.
        int j = i;
        for (; j < opts.length(); j++) {
            char c = opts.charAt(j);
            if (" ,\n\r\t".indexOf(c) >= 0) {
                break;
            }
        }
        String lopt = opts.substring(i, j);
        // An H_ word with an unknown level is not an error: returning i marks the option as
        // unrecognised.
        if (lopt.startsWith("H_")) {
            String s = lopt.substring(2);
            if ((j = findArrayIndex(s, DispOptConsts.IMPLICITH_LEVELS)) >= 0) {
                implicitH = j;
                return i + lopt.length();
            } else {
                return i;
            }
        }
        // The scheme's position in COLOR_SCHEMES is shifted left by 6 bits, so index 2 is stored
        // as 128.
        if ((j = findArrayIndex(lopt, DispOptConsts.COLOR_SCHEMES)) >= 0) {
            colorScheme = (j >= 0) ? (j << 6) : -1;
            return i + lopt.length();
        }
        // Relies on styles() listing the names in the same order as RenderingStyle.values(),
        // because the name's index is used to pick the enum constant.
        if ((j = findArrayIndex(lopt, RenderingStyle.styles())) >= 0) {
            renderingStyle = (j >= 0) ? RenderingStyle.values()[j] : null;
            return i + lopt.length();
        }
        // Format is setcolors: followed by pairs separated by colons, a key such as a3, b12 or l0
        // and then a colour token for ColorParser. Each setcolors option allocates new 64-entry
        // arrays, so colours from an earlier setcolors word are dropped. An index of 64 or more
        // fails on the array access, and a key without digits fails in readSetSeq.
        if (lopt.startsWith("setcolors:")) {
            setColoringEnabled = true;
            MStringTokenizer mst = new MStringTokenizer(lopt.substring(
                    "setcolors:".length()), ':', '\0');
            atomSetColors = new Color[64];
            bondSetColors = new Color[64];
            extraLabelSetColors = new Color[64];
            for (; mst.hasMoreTokens();) {
                String s = mst.nextToken();
                if (s.startsWith("a")) {
                    int seq = readSetSeq(s);
                    Color c = ColorParser.parseColor(mst.nextToken());
                    atomSetColors[seq] = c;
                } else if (s.startsWith("b")) {
                    int seq = readSetSeq(s);
                    Color c = ColorParser.parseColor(mst.nextToken());
                    bondSetColors[seq] = c;
                } else if (s.startsWith("l")) {
                    int seq = readSetSeq(s);
                    Color c = ColorParser.parseColor(mst.nextToken());
                    extraLabelSetColors[seq] = c;
                } else {
                    throw new IllegalArgumentException(
                            "setcolors:" + s +
                                    " is neither an atom (a) nor a bond (b) set color" +
                                    " definition"
                    );
                }
            }
            return i + lopt.length();
        }
        // The word setcolors without a colon turns set colouring on without defining any palette.
        if ((j = nextOpt(opts, i, "setcolors")) > i) {
            setColoringEnabled = true;
            return j;
        }
        // The suffix must exactly match an entry of RS_OPTIONS. The entry's index is shifted left
        // by 14 bits, so index 1 gives 16384, and initPainter ORs the result into the display
        // options.
        if (lopt.startsWith("chiral_")) {
            int l = -1;
            String s = lopt.substring("chiral_".length());
            for (int k = 0; k < DispOptConsts.RS_OPTIONS.length; k++) {
                if (DispOptConsts.RS_OPTIONS[k].equals(s)) {
                    l = (k << 14);
                    break;
                }
            }
            if (l < 0) {
                throw new IllegalArgumentException(
                        "Bad chirality support value \"" + s + "\"");
            }
            chiralitySupport = l;
            return i + lopt.length();
        }
        // Converting the suffix is left entirely to AnyBondStyle.toAnyBondStyle.
        if (lopt.startsWith("anybond_")) {
            int plength = "anybond_".length();
            String s = lopt.substring(plength);
            anybond = AnyBondStyle.toAnyBondStyle(s);
            return i + lopt.length();
        }
        if (lopt.startsWith("downwedge_")) {
            // "downwedge".length() + 1 is 10, the length of the full prefix downwedge_, so s is
            // only the style name.
            int plength = "downwedge".length() + 1;
            String s = lopt.substring(plength);
            if (s.equals("mdl")) {
                downwedge_mdl = true;
            } else if (s.equals("daylight")) {
                downwedge_mdl = false;
            } else {
                throw new IllegalArgumentException(
                        "Bad down wedge style value \"" + s + "\"");
            }
            return i + lopt.length();
        }
        // Tested before scale; maxscale2.5 caps the scale at 2.5. Any number is accepted here, but
        // initPainter only uses positive values.
        if (lopt.startsWith("maxscale")) {
            try {
                maxScale = Double.valueOf(lopt.substring("maxscale".length()));
                return i + lopt.length();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad maxscale parameter \"" +
                        lopt.substring("maxscale".length()) + "\"");
            }
        }
        // Only strictly positive numbers are accepted; scale0, scale-1 and scalex all end in the
        // same exception below.
        if (lopt.startsWith("scale")) {
            try {
                double scale = Double.valueOf(lopt.substring("scale".length()));
                if (scale > 0) {
                    imageScale = scale;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException("Bad scale parameter \"" +
                    lopt.substring("scale".length()) + "\"");

        }
        // A trailing pt means the number is a font size in points, which is converted to an atom
        // size first. So atsiz0.5 stores 0.5 directly, while atsiz12pt stores whatever
        // convertFontSizeToAtomSize returns for 12. The stored result must be positive.
        if (lopt.startsWith("atsiz")) {
            String sizeString = "";
            boolean inPoints = false;
            if (lopt.endsWith("pt")) {
                sizeString = lopt.substring("atsiz".length(),
                        lopt.length() - "pt".length());
                inPoints = true;
            } else {
                sizeString = lopt.substring("atsiz".length());
            }
            try {
                double x = Double.valueOf(sizeString);
                if (inPoints) {
                    x = MolPainterCommon.convertFontSizeToAtomSize(x);
                }
                if (x > 0.0) {
                    atomSize = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad atom size (atsiz) parameter \"" +
                            lopt.substring("atsiz".length()) + "\""
            );
        }
        // Only whole numbers from 0 to 100 inclusive are accepted.
        if (lopt.startsWith("fogFactor")) {
            try {
                int f = Integer.valueOf(lopt.substring("fogFactor".length()));
                if (f >= 0 && f <= 100) {
                    fogFactor = f;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad fogFactor parameter: \"" +
                            lopt.substring("fogFactor".length()) + "\". It has to be between 0 and 100"
            );
        }
        // Prefixes are matched case-sensitively, so boldbondw does not collide with bondw or
        // bondl.
        if (lopt.startsWith("boldbondw")) {
            try {
                double x = Double.valueOf(
                        lopt.substring("boldbondw".length()));
                if (x > 0.0) {
                    boldBondWidth = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad bold bond width (boldbondw) parameter \"" +
                            lopt.substring("boldbondw".length()) + "\""
            );
        }

        if (lopt.startsWith("bondl")) {
            try {
                double x = Double.valueOf(lopt.substring("bondl".length()));
                if (x > 0.0) {
                    bondLength = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad bond length (bondl) parameter \"" +
                            lopt.substring("bondl".length()) + "\""
            );
        }
        // This option stores the line spacing of multiple and aromatic bonds in bondSpacing, not a
        // bond width field.
        if (lopt.startsWith("bondw")) {
            try {
                double x = Double.valueOf(lopt.substring("bondw".length()));
                if (x > 0.0) {
                    bondSpacing = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad bond width (bondw) parameter \"" +
                            lopt.substring("bondw".length()) + "\""
            );
        }
        // Unlike the other numeric options, zero is allowed here, so marginSize0 removes the
        // margin.
        if (lopt.startsWith("marginSize")) {
            try {
                double x = Double.valueOf(
                        lopt.substring("marginSize".length()));
                if (x >= 0.0) {
                    marginSize = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad margin size (margin) parameter \"" +
                            lopt.substring("marginSize".length()) + "\""
            );
        }
        if (lopt.startsWith("bondHashSpacing")) {
            try {
                double x = Double.valueOf(
                        lopt.substring("bondHashSpacing".length()));
                if (x > 0.0) {
                    bondHashSpacing = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad bond hash spacing (bondHashSpacing) parameter \"" +
                            lopt.substring("bondHashSpacing".length()) + "\""
            );
        }
        if (lopt.startsWith("wireThickness")) {
            int plength = "wireThickness".length();
            try {
                double x = Double.valueOf(lopt.substring(plength));
                if (x > 0.0) {
                    wireThickness = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad bond thickness in wireframe mode (wireThickness) parameter \"" +
                            lopt.substring(plength) + "\""
            );
        }
        if (lopt.startsWith("stickThickness")) {
            int plength = "stickThickness".length();
            try {
                double x = Double.valueOf(lopt.substring(plength));
                if (x > 0.0) {
                    stickThickness = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad stick diamater for ball and stick mode (stickThickness) parameter \"" +
                            lopt.substring(plength) + "\""
            );
        }
        if (lopt.startsWith("ballRadius")) {
            int plength = "ballRadius".length();
            try {
                double x = Double.valueOf(lopt.substring(plength));
                if (x > 0.0) {
                    ballRadius = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad ball radius for ball and stick mode (ballRadius) parameter \"" +
                            lopt.substring(plength) + "\""
            );
        }
        // The remaining flag words are matched through nextOpt, and the index nextOpt returns is
        // passed back unchanged.
        if ((j = nextOpt(opts, i, "transbg")) > i) {
            transparency = true;
            return j;
        }
        // Accepted and consumed so it is not treated as unknown, but it sets no field here.
        if ((j = nextOpt(opts, i, "noantialias")) > i) {
            return j;
        }
        if ((j = nextOpt(opts, i, "amap")) > i) {
            atommapVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "noatsym")) > i) {
            atomSymbolVisible = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "disableAminoAcidBondColoring")) > i) {
            aminoAcidBondColoringEnabled = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "anum")) > i) {
            atomNumberingType = 1;
            return j;
        }
        // The number is read from the word's own suffix, so atomNumberingType2 gives type 2. Only
        // 0, 1 and 2 are accepted.
        if ((j = nextOpt(opts, i, "atomNumberingType")) > i) {
            try {
                int x = Integer.valueOf(
                        lopt.substring("atomNumberingType".length()));
                if (x >= 0 && x < 3) {
                    atomNumberingType = x;
                    return i + lopt.length();
                }
            } catch (NumberFormatException e) {
                // Do nothing
            }
            throw new IllegalArgumentException(
                    "Bad atom numbering type (atomNumberingType) parameter \"" +
                            lopt.substring("atomNumberingType".length()) + "\""
            );
        }
        if ((j = nextOpt(opts, i, "aprop")) > i) {
            atompropsVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "valprop")) > i) {
            valencePropVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "liganderr")) > i) {
            ligandErrorVisible = true;
            return j;
        }
        // Explicit lone pairs: auto-calculation is switched off and lone pairs are shown. Tested
        // before the shorter word lp.
        if ((j = nextOpt(opts, i, "lpexpl")) > i) {
            lonepairAutoCalc = false;
            lonepairsVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "lp")) > i) {
            lonepairsVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "ez")) > i) {
            ezVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "mp")) > i) {
            mpVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "grinvVisible")) > i) {
            grinvVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "bondLengthVisible")) > i) {
            bondLengthVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "valenceErrorVisible")) > i) {
            valenceErrorVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "absLabelVisible")) > i) {
            absLabelVisible = true;
            return j;
        }
        if ((j = nextOpt(opts, i, "noRGroups")) > i) {
            rgroupsVisible = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "noRLogic")) > i) {
            rlogicVisible = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "zeroBasedAtomIndexing")) > i) {
            zeroBasedAtomIndexing = true;
            return j;
        }


        // A font value may contain spaces. If a space follows the word, the value runs on to the
        // next comma, newline, carriage return or tab. For atomFont:Serif Bold-12,w300 the value
        // is "Serif Bold-12", and the returned index points at the comma.
        if (lopt.startsWith("atomFont:")) {
            int k = j = i + lopt.length();
            // a font name may contain spaces, read on until the next separator
            if (j < opts.length() && opts.charAt(j) == " ".charAt(0)) {
                for (k = j; k < opts.length(); k++) {
                    char c = opts.charAt(k);
                    if (",\n\r\t".indexOf(c) >= 0) {
                        break;
                    }
                }
            }
            // Starts one character past "atomFont", which skips the colon.
            lopt = opts.substring(i + "atomFont".length() + 1, k);
            // A value without a hyphen is not turned into an MFont; atomFont becomes null, and
            // initPainter then leaves the painter's base font alone.
            int p = lopt.indexOf("-");
            if (p >= 0) {
                atomFont = new MFont(lopt);
            } else {
                atomFont = null;
            }

            return k;
        }
        // The suffix must exactly match an entry of CARBON_VIS_STYLES. Its index is shifted left
        // by 28 bits, so index 1 gives 268435456, the default set in open.
        if (lopt.startsWith("cv_")) {
            int l = -1;
            int plength = "cv_".length();
            String s = lopt.substring(plength);
            for (int k = 0; k < DispOptConsts.CARBON_VIS_STYLES.length; k++) {
                if (DispOptConsts.CARBON_VIS_STYLES[k].equals(s)) {
                    l = (k << 28);
                    break;
                }
            }
            if (l < 0) {
                throw new IllegalArgumentException(
                        "Incorrect carbon visibility style value \"" + s + "\""
                );
            } else {
                carbonVisibility = l;
                return i + lopt.length();
            }
        }
        // withDef, in any letter case, becomes showOnlyWithDefinition. Any other suffix is stored
        // as given without checking.
        if (lopt.startsWith("ligandOrderVisibility_")) {
            String val = lopt.substring("ligandOrderVisibility_".length());
            if (val.equalsIgnoreCase("withDef")) {
                val = "showOnlyWithDefinition";
            }
            ligandOrderVisible = val;
            return i + lopt.length();
        }
        // Any value other than solid, in any letter case, becomes arrow. Lowercasing turns SOLID
        // into solid.
        if (lopt.startsWith("coordBondStyle_")) {
            String val = lopt.substring("coordBondStyle_".length());
            if (!val.equalsIgnoreCase("solid")) {
                val = "arrow";
            }
            coordinateBondStyle = StringUtil.toLowerCase(val);
            return i + lopt.length();
        }
        // Same rule as above, with hashed as the fallback instead of arrow.
        if (lopt.startsWith("coordBondStyleAtMulticenter_")) {
            String val = lopt.substring("coordBondStyleAtMulticenter_".length());
            if (!val.equalsIgnoreCase("solid")) {
                val = "hashed";
            }
            coordinateBondStyleAtMulticenter = StringUtil.toLowerCase(val);
            return i + lopt.length();
        }
        // These words are compared whole, not as prefixes. compressionLevel_ parses its suffix
        // with Integer.parseInt, so a non-number throws NumberFormatException, which is a kind of
        // IllegalArgumentException.
        if (lopt.equals("compressionEnabled")) {
            this.compressionEnabled = true;
        } else if (lopt.startsWith("compressionLevel_")) {
            String sub = lopt.substring("compressionLevel_".length());
            this.qualityValue = Integer.parseInt(sub);
        } else if (lopt.equals("lonePairsAsLine")) {
            this.lonepairsAsLine = true;
            return i + lopt.length();
        } else if (lopt.equals("chargeWithCircle")) {
            this.switchOnChargeWithCircle();
            return i + lopt.length();
        } else if (lopt.equals("oneLetterPeptideDisplay")) {
            this.isPeptideDisplayWithOneLetterAbbreviation = true;
            return i + lopt.length();
        } else if (lopt.equals(HEADLESSPARAM)) {
            this.headless = true;
            return i + lopt.length();
        }
        // The superclass gets its turn before the one-letter options below, so a superclass option
        // starting with w, h or # is matched there first.
        if ((j = super.parseOption(opts, i)) != i) {
            return j;
        }
        char c = opts.charAt(i);
        // w followed by decimal digits: for w300,h200 at index 0 the digits end at 4, the width
        // becomes 300 and 4 is returned. The int cast keeps only the low 32 bits, so w4294967296
        // gives width 0.
        if (c == "w".charAt(0)) {
            j = findEndInt(opts, i + 1);
            long k = readLong(opts, i + 1, j, 10, "Image width (w)");
            if (k < 0) {
                throw new IllegalArgumentException("Negative image width (w)");
            }
            i = j;
            imageSize.width = (int) k;
        } else if (c == "h".charAt(0)) {
            j = findEndInt(opts, i + 1);
            long k = readLong(opts, i + 1, j, 10, "Image height (h)");
            if (k < 0) {
                throw new IllegalArgumentException("Negative image height (h)");
            }
            i = j;
            imageSize.height = (int) k;
        } else if (c == "#".charAt(0)) {
            j = findEndHex(opts, i + 1);
            long k = readLong(opts, i + 1, j, 16, "Color");
            int w = j - i - 1;
            if (k < 0 || k > 0xffffffffL || w != 6 && w != 8) {
                throw new IllegalArgumentException(
                        "Invalid color specification \"" +
                                opts.substring(i, j) + "\"");
            }
            backgroundColorCode = (int) (k & 0xffffffffL);
            if (w == 6) {
                backgroundColorCode |= 0xff000000;
            }
            backgroundColor = new Color(backgroundColorCode, w != 6);
            i = j;
        }

        // Still equals index when nothing matched, which tells the caller the option is unknown.
        // After w, h or # it is the index just past the digits.
        return i;
    }

    /**
     * Returns the name of the image format which should be used during save.
     * @param origformat the original format
     * @return name of the image format which should be used during save.
     */
    public String modifyFormat(String origformat) {
        // Returns the format unchanged.
        return origformat;
    }

    /**
     * Creates the image. Default is <code>null</code>
     * @param image the image to export
     * @param pmon  the monitor used to indicate progress
     * @return the image data as an array of bytes.
     * @throws MolExportException if an error occurs.
     */
    public byte[] doExportImage(Object image, MProgressMonitor pmon)
            throws MolExportException {
        // Returns null here; it produces no bytes.
        return null;
    }


    /**
     * Reads backgroundColorCode, which initPainter may rewrite for transparency, so it has to be
     * called after initPainter.
     */
    protected Object makeImage(Dimension size) {
        return CreateImage.createEmptyBackground(size, backgroundColorCode);
    }

    /**
     * preconvert may hand back a copy, and that copy is what gets painted. A fresh painter is
     * built for each call. initPainter supplies the size that makeImage allocates and that paint
     * uses as the clip.
     */
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);
        MolPainterCommon mpc = new MolPainterCommon();
        mpc.setAttachmentPointsVisible(false);
        MolPainter p = new MolPainter(mpc);
        Dimension dim = initPainter(p, mol);
        Object img = makeImage(dim);
        paint(mol, p, img, dim);
        return img;
    }

    /**
     * Gets the current image size
     * @param molecule        the molecule to export
     * @param fmtopts         the format options
     * @return the size of the image.
     * @throws MolExportException if an error occurs.
     */
    @Deprecated
    public MolImageSize getImageSize(Molecule molecule, String fmtopts)
            throws MolExportException {
        // Same setup as convert but without painting; returns the computed size together with the
        // scale the painter ended up with. Here the molecule is preconverted before open(fmtopts)
        // reads the options.
        Molecule mol = preconvert(molecule);
        open(fmtopts);
        MolPainterCommon mpc = new MolPainterCommon();
        mpc.setAttachmentPointsVisible(false);
        MolPainter p = new MolPainter(mpc);
        Dimension size = initPainter(p, mol);
        return new MolImageSize(size.width, size.height, p.getScale());
    }

    /**
     * Paints straight onto the caller's Graphics2D. It paints the whole document when the molecule
     * belongs to one, otherwise just the molecule. Unlike paint, it does not fill unset set
     * palettes or set a clip.
     */
    @Deprecated
    public void drawMolecule(Graphics2D g, Molecule molecule, String fmtopts)
            throws MolExportException {
        Molecule mol = preconvert(molecule);
        open(fmtopts);
        MolPainterCommon mpc = new MolPainterCommon();
        mpc.setAttachmentPointsVisible(false);
        MolPainter p = new MolPainter(mpc);
        initPainter(p, mol);
        MDocument doc = mol.getDocument();
        if (doc != null) {
            p.paintDocument(g, doc, null);
        } else {
            p.paintMolecule(g, mol);
        }
    }

    /**
     * The main molecule graph is used only to size and scale the painter, while the whole document
     * is painted. The cast requires that graph to be a Molecule.
     */
    @Deprecated
    public void drawDocument(Graphics2D g, MDocument doc, String fmtopts)
            throws MolExportException {
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        mol = preconvert(mol);

        open(fmtopts);
        MolPainterCommon mpc = new MolPainterCommon();
        mpc.setAttachmentPointsVisible(false);
        MolPainter p = new MolPainter(mpc);
        initPainter(p, mol);
        p.paintDocument(g, doc, null);
    }


    /**
     * Holds the MRV text that preconvert stores, or an empty string when saveSource is off.
     */
    public void setMolSource(String source) {
        this.molSource = source;
    }

    /**
     * Returns the text stored by the last preconvert or setMolSource call.
     */
    public String getMolSource() {
        return this.molSource;
    }

    /**
     * Gets a molecule ready for painting: records its MRV source, gives a reaction under an
     * RgMolecule a document, contracts S-groups, and cleans structures below two dimensions into
     * 2D. The two later steps clone first when the superclass returned the caller's own object, so
     * the caller's molecule is not altered. After the first clone m no longer equals mol, so the
     * second step works on that same copy and does not clone again.
     */
    protected Molecule preconvert(Molecule mol) {

        Molecule m = super.preconvert(mol, false);

        if (saveSource) {
            try {
                // An export failure becomes an IllegalArgumentException whose message points to
                // the nosource option.
                setMolSource(MolExporter.exportToFormat(m, "mrv"));
            } catch (IOException e) {
                throw new IllegalArgumentException(
                        "The molecule source can not be added to the Image, " +
                                "structure can not be exported to mrv format. " +
                                "Please fix the structure, or disable source exporting " +
                                "to image with the \"nosource\".",
                        e
                );
            }

        } else {
            this.setMolSource("");
        }

        // A reaction in an RgMolecule without a document gets a new document.
        if (m.getDocument() == null && m instanceof RgMolecule) {
            RgMolecule rm = (RgMolecule) m;
            if (rm.getRoot() instanceof RxnMolecule) {
                new MDocument(rm);
                RxnMolecule root = (RxnMolecule) rm.getRoot();
                MRArrow arrow = root.getReactionArrow(true);
                arrow.setType(0);
            }
        }
        // Only a molecule that has S-groups is cloned and contracted with GUIContracter.
        if (m.getSgroupCount() != 0) {
            if (m == mol) {
                MDocument doc = mol.getDocument();
                m = (doc != null) ? doc.cloneMainMolecule() : mol.clone();
            }
            GUIContracter.setContracted(m);
        }
        // A molecule with dimension 0 or 1 gets 2D coordinates from Cleaner.clean on the copy.
        if (m.getDim() < 2) {
            if (m == mol) {
                MDocument doc = mol.getDocument();
                m = (doc != null) ? doc.cloneMainMolecule() : mol.clone();
            }
            Cleaner.clean(m, 2, null);
        }
        return m;
    }

    /**
     * Paints the molecule or its document onto the given image or graphics.
     */
    protected void paint(Molecule mol, MolPainter p, Object img, Dimension dimension) {
        // Paints onto img, which is either a Graphics to draw on directly or an Image whose
        // Graphics is used. It fills unset set palettes with colours based on the background. A
        // clip covering the given dimension is set only when none exists yet. Then the document is
        // painted if the molecule belongs to one, otherwise just the molecule.
        Graphics g;
        if (img instanceof Graphics) {
            g = (Graphics) img;
        } else {
            g = ((Image) img).getGraphics();
        }
        ((Graphics2D) g).setBackground(p.getBackground());

        MDocument doc = mol.getDocument();
        MolPainterCommon mpc = p.getCommon();
        mpc.setAttachmentPointsVisible(false);
        Color bg = p.getBackground();
        mpc.fillUnsetSetPaletteInDoc(mol, bg);
        if (g.getClip() == null) {
            g.setClip(0, 0, dimension.width, dimension.height);
        }
        if (doc != null) {
            p.paintDocument((Graphics2D) g, doc, null);
        } else {
            p.paintMolecule((Graphics2D) g, mol);
        }
    }

    /**
     * Sets up all the properties of the given MolPainter which are set
     * since last change. Called from all sorts of outside calls which requires
     * Painter to be set up.
     * @param painter the molpainter which used to paint
     * @param mol     the molecule which should be painted
     * @return dimension of the painting
     */
    protected final Dimension initPainter(MolPainter painter, Molecule mol) {
        // Copies the option fields into the painter and its common settings, then works out the
        // scale and the size of the output. As side effects it rewrites backgroundColorCode and
        // imageScale, and it may attach set colours to the molecule's document.
        MolPainterCommon common = painter.getCommon();
        Color bg = backgroundColor;
        // Without an explicit colour the code is -1, that is 0xFFFFFFFF with alpha true, which is
        // opaque white. With transparency it is 16777215 (0x00FFFFFF), the same white with zero
        // alpha.
        if (bg == null) {
            this.backgroundColorCode = -1;
            if (transparency) {
                backgroundColorCode = 16777215; // transparent white
            }
            bg = new Color(backgroundColorCode, true);
        } else {
            // An explicit opaque colour is copied with alpha 0 when transparency is on, and the
            // code is updated so that makeImage and isAlphaChannelEnabled see the transparent
            // colour.
            if (transparency && bg.getTransparency() == Transparency.OPAQUE) {
                bg = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0);
                backgroundColorCode = bg.getRGB();
            }
        }
        painter.setBackground(bg);
        painter.setTransparent(transparency);

        int opts = 0;
        // Unset implicitH and colorScheme fall back to 2 and 64. Set values are the ones
        // parseOption already encoded into bit positions.
        opts |= (implicitH < 0) ? 2 : implicitH;

        opts |= (colorScheme < 0) ? 64 : colorScheme;

        // Bit 0x100 follows setColoringEnabled; it is cleared explicitly so that it matches the
        // flag either way.
        if (setColoringEnabled) {
            opts |= 0x100;
        } else {
            opts &= ~0x100;
        }

        // set rendering style
        if (renderingStyle == null) {
            opts = RenderingStyle.WIREFRAME.set(opts);
        } else {
            opts = renderingStyle.set(opts);
        }
        opts |= chiralitySupport;
        int e = ezVisible ? 0x10000 : 0;
        opts = (opts & ~0x10000) | e;
        opts |= anybond.toInt();
        opts |= carbonVisibility;
        // The 0x400 bit set here is replaced two steps below by the value of atomSymbolVisible.
        opts |= 0x400;

        if (rgroupsVisible) {
            opts |= 0x4000000;
        }

        int h = atomSymbolVisible ? 0x400 : 0;
        opts = (opts & ~0x400) | h;

        // The second argument combines the fixed bits with the masks of AnyBondStyle,
        // RenderingStyle and the 0x30000000 carbon visibility bits, all of which were written into
        // opts above.
        common.setDispopts(opts,
                0x401c4c3
                        | AnyBondStyle.getDispOptsMask()
                        | RenderingStyle.getDispOptsMask()
                        | 0x30000000
                        | 0x100
        );
        common.setAminoAcidBondColoringEnabled(aminoAcidBondColoringEnabled);
        common.setRLogicVisible(rlogicVisible);
        common.setBoldBondWidth(boldBondWidth);
        common.setBondLength(bondLength);
        common.setBondSpacing(bondSpacing);
        common.setBondHashSpacing(bondHashSpacing);
        common.setMarginSize(marginSize);
        common.setWireThickness(wireThickness);
        common.setStickThickness(stickThickness);
        common.setBallRadius(ballRadius);
        common.setFogFactor(fogFactor);

        common.setDownWedge((downwedge_mdl ? "mdl" : "daylight"));

        common.setAtomMappingVisible(atommapVisible);
        common.setAtomNumberingType(atomNumberingType);
        common.setAtomPropertiesVisible(atompropsVisible);
        common.setValencePropertyVisible(valencePropVisible);
        common.setLigandErrorVisible(ligandErrorVisible);
        common.setLonePairsVisible(lonepairsVisible);
        common.setLonePairsAutoCalc(lonepairAutoCalc);
        common.setGrinvVisible(grinvVisible);
        common.setLigandOrderVisibility(ligandOrderVisible);
        common.setLigandErrorVisible(ligandErrorVisible);
        common.setCoordinateBondStyle(coordinateBondStyle);
        common.setCoordinateBondStyleAtMulticenter(coordinateBondStyleAtMulticenter);
        common.setLonePairsAsLine(lonepairsAsLine);
        common.setChargeWithCircle(chargeWithCircle);
        common.setPeptideDisplaySettings(isPeptideDisplayWithOneLetterAbbreviation ? "1-letter" : "3-letter");

        // Bit 8192 is written on its own, with a mask of just that bit, so it follows
        // bondLengthVisible.
        common.setDispopts((bondLengthVisible) ? 8192 : 0,
                8192);
        // Error display is only switched on here, never off.
        if (valenceErrorVisible) {
            common.setErrorVisible(true);
        }
        common.setValenceErrorVisible(valenceErrorVisible);
        common.setAbsLabelVisible(absLabelVisible);
        common.setZeroBasedAtomIndexingEnabled(zeroBasedAtomIndexing);
        common.setMPVisible(mpVisible);
        if (atomFont != null) {
            common.setBaseFont(atomFont.getAWTFont(), null);
        }

        // Each non-null palette entry goes both to the painter common and to the molecule's
        // document, and a document is created for the molecule if it has none. Extra label colours
        // go only to the document.
        if (atomSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < atomSetColors.length; i++) {
                if (atomSetColors[i] != null) {
                    common.setAtomSetColor(i, atomSetColors[i]);
                    doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
                }
            }
        }
        if (bondSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < bondSetColors.length; i++) {
                if (bondSetColors[i] != null) {
                    common.setBondSetColor(i, bondSetColors[i]);
                    doc.setBondSetRGB(i, bondSetColors[i].getRGB());
                }
            }
        }
        if (extraLabelSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < extraLabelSetColors.length; i++) {
                if (extraLabelSetColors[i] != null) {
                    doc.setExtraLabelSetRGBs(i, extraLabelSetColors[i].getRGB());
                }
            }
        }
        painter.setAtomSize(atomSize);

        painter.setCentralized(true);
        common.setAttachmentPointsVisible(false);
        // A painter without a positive scale gets 18 before the molecule bounds are measured.
        if (painter.getScale() <= 0.0) {
            painter.setScale(18.0);
        }
        painter.setBoundsFor(mol, false);

        // First pass: a requested scale is used as given; otherwise maxScale(dim) chooses one for
        // the requested size. The result is capped by the maxscale option. Without a width, the
        // screen takes the size of the drawing bounds at that scale.
        Dimension dim = new Dimension(imageSize.width, imageSize.height);
        boolean scaleWasSet = requestedScale > 0;
        double scale = !scaleWasSet ? painter.maxScale(dim) : requestedScale;
        if (maxScale > 0 && scale > maxScale) { // actual scale cannot be more than maxScale
            scale = maxScale;
        }
        imageScale = scale;
        painter.setScale(scale);
        if (imageSize.width < 0) {
            Rectangle r = painter.getBounds();
            painter.setScreen(dim = new Dimension(r.width, r.height));
        } else {
            painter.setScreen(dim);
        }

        // imageScale now holds the first-pass scale, so maxScale(dim) is asked again only when
        // that scale was negative. The cap is applied again.
        dim = new Dimension(imageSize.width, imageSize.height);
        scale = imageScale < 0. ? painter.maxScale(dim) : imageScale;
        if (maxScale > 0 && scale > maxScale) { // actual scale cannot be more than maxScale
            scale = maxScale;
        }
        imageScale = scale;
        painter.setScale(scale);

        // Both sides at or below zero: w0h0, or no size with a scale given. With a requested scale
        // the painted bounds become the image size. Otherwise the screen is fitted to the bounds,
        // or to the given dimension, and that size is returned.
        if (imageSize.width <= 0 && imageSize.height <= 0) {
            if (scaleWasSet) { //scaling with the defined scale factor
                Rectangle actualBounds = painter.getBounds();
                Dimension actualDimension = new Dimension(actualBounds.width, actualBounds.height);
                return actualDimension;
            } else { // if no image dimensions and scale factor are defined
                if (imageSize.width < 0) {
                    Rectangle r = painter.getBounds();
                    painter.setScreen(dim = new Dimension(r.width, r.height));
                } else {
                    painter.setScreen(dim);
                }
                return dim;
            }
        } else {   //if any of the image has real dimension (not 0 and not -1)
            // At least one real side was given, for example w300 h200: the requested size is
            // returned and imageScale records the scale the painter actually uses.
            imageScale = painter.getScale();
            return dim;
        }
    }

    /**
     * Find first non-digit character in opt after <code>i</code>. Returns
     * <code>opt.length()</code> if all the characters are the digit.
     */
    protected static int findEndInt(String opt, int i) {
        // For w300,h200 starting at index 1 it returns 4, the comma. It returns i itself when the
        // character at i is not a digit.
        for (int j = i; j < opt.length(); j++) {
            char c = opt.charAt(j);
            if (c < "0".charAt(0) || c > "9".charAt(0)) {
                return j;
            }
        }
        return opt.length();
    }

    /**
     * Finds first non-hex numeric character in the string.
     * @param opt a string
     * @param i beginning index
     * @return int the index into string
     */
    protected static int findEndHex(String opt, int i) {
        // Accepts 0 to 9, a to f and A to Z. For #ff8000,w starting at 1 it returns 7. The digit
        // count is checked afterwards by parseOption.
        for (int j = i; j < opt.length(); j++) {
            char c = opt.charAt(j);
            if ((c < "0".charAt(0) || c > "9".charAt(0)) &&
                    (c < "a".charAt(0) || c > "f".charAt(0)) &&
                    (c < "A".charAt(0) || c > "Z".charAt(0))) {
                return j;
            }
        }
        return opt.length();
    }

    /**
     * Reads the long from the string <code>opt</code> between indexes
     * <code>begin</code> and <code>end</code>. If string
     * <code>opt[begin..end - 1]</code> is not
     * a correct decimal integer, the <code>IllegalArgumentException</code>
     * is thrown.
     */
    protected static long readLong(String opt, int begin,
                                   int end, int radix, String err)
            throws IllegalArgumentException {
        // An empty range throws the "missing" error. Any text Long.parseLong rejects in the given
        // radix throws the other message, so a sign is accepted but stray letters are not.
        String s = "";
        if (end > begin) {
            s = opt.substring(begin, end);
            try {
                return Long.parseLong(s, radix);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(
                        err + " argument \"" + s + "\" is not a decimal " +
                                "integer");
            }
        } else {
            throw new IllegalArgumentException(
                    err + " argument is missing");
        }
    }

    /**
     * Returns the index of the given string in the array
     */
    protected static int findArrayIndex(String s, String[] arr) {
        // Exact, case-sensitive comparison; the first match wins and -1 means not found.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Extracts the set sequential ID from a string like
     * <code/>a1<code/> or <code/>b24<code/>.
     */
    private static int readSetSeq(String str) {
        // Drops the one-letter kind prefix, so a12 gives 12. Text without digits after the letter
        // throws NumberFormatException.
        return Integer.parseInt(str.substring(1));
    }

    /**
     * True when transparency is on or the background code carries alpha below 255. With the
     * default code -1, which is opaque, it is true only when transparency is on.
     */
    protected boolean isAlphaChannelEnabled(){
        Color c = new Color(backgroundColorCode, true);
        return transparency || c.getTransparency() != Transparency.OPAQUE;
    }

}
