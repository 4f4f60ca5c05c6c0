package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rendering parameters shared by the painters of one view: the display option bits
 * ({@link DispOptConsts}, and the string-only bits of {@link #getDispoptsExt()}), sizes of atoms,
 * bonds and margins in molecule units, the label fonts, set colours and the colour collections
 * shared between painters by background colour.
 */
public class MolPainterCommon implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The scale (pixels per Angstrom) a view opens with; image export's scale 18 corresponds to it. */
    public static final double DEFAULT_PAINT_SCALE = 24.0;

    /** The scale that image sizes and stored scales are given in. */
    private static final double RESOLUTION_INDEPENDENT_SCALE = 18.0;

    /** Font size in points of atom size 1 at the resolution independent scale. */
    private static final double FONT_SIZE_PER_ATOM_SIZE = 26.0;

    /**
     * Pairs of three-letter name and one-letter code; getOneLetterFormatOfPeptide steps by 2, so
     * entries must stay paired.
     */
    private static final String[] ONE_LETTER_CODES = {
            "Ala", "A", "Arg", "R", "Asn", "N", "Asp", "D", "Cys", "C", "Gln", "Q", "Glu", "E",
            "Gly", "G", "His", "H", "Ile", "I", "Leu", "L", "Lys", "K", "Met", "M", "Phe", "F",
            "Pro", "P", "Ser", "S", "Thr", "T", "Trp", "W", "Tyr", "Y", "Val", "V", "Sec", "U",
            "Pyl", "O", "Asx", "B", "Glx", "Z", "Xle", "J", "Xaa", "X"};

    /** Bits of the invisible atom and bond sets: set i is hidden when bit i is on. */
    public long invisibleSets;

    /** Scratch array of bond weights the painter reuses. */
    public double[] tmpBondWeights = new double[16];

    /**
     * Default display options: implicit hydrogens on terminal heteroatoms, CPK colours, atom
     * symbols in 3D, R-group definitions, automatic lone pairs and carbons shown by their place in
     * the chain.
     */
    private int dispopts = DispOptConsts.IMPLICITH_HETEROTERM | DispOptConsts.CPK_SCHEME
            | DispOptConsts.ATSYM_FLAG | DispOptConsts.RGROUPS_FLAG | DispOptConsts.LP_AUTO_FLAG
            | DispOptConsts.CARBON_VIS_INCHAIN;
    /**
     * The extended bits start with R-logic shown and the coordinate bond styles ARROW and HASHED
     * packed into their fields.
     */
    private int dispoptsExt = DispOptConsts.RLOGIC_FLAG
            | CoordinateBondStyle.ARROW.toInt() | CoordinateBondOnMulticenterStyle.HASHED.toInt();
    private int ligandOrder = DispOptConsts.LIGAND_ORDER_ONLY_WITH_DEFINITION;
    private int atomNumberingType;
    private int fogFactor;

    private double atomSize = 0.4;
    private double bondLength = 1.54;
    private double bondSpacing = 0.18;
    private double bondHashSpacing = 0.15;
    private double boldBondWidth = 5;
    private double wireThickness = 0.064;
    private double stickThickness = 0.1;
    private double ballRadius = 0.5;
    private double marginSize = 10;

    private boolean attachmentPointsVisible = true;
    private boolean aminoAcidBondColoring = true;
    private boolean aminoAcidMode;
    private boolean automaticReaction;
    private boolean errorVisible;
    private boolean valenceErrorVisible;
    private boolean valenceErrorVisibleInView;
    private boolean mpVisible;
    private boolean zeroBasedAtomIndexing;
    private boolean pngTransparency;

    private Font baseFont = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Transient, so null after deserialization; getFontSettingsFor recreates it on first use.
     */
    private transient Map<Double, FontSettings> fontSettingsCache = new ConcurrentHashMap<>();

    private Color[] atomSetColors = new Color[0];
    private Color[] bondSetColors = new Color[0];

    /**
     * Transient, so null after deserialization; reuseColorCollection recreates it on first use.
     */
    private transient Map<Color, ColorCollection> colorCollections = new HashMap<>();

    public MolPainterCommon() {
    }

    /** Copies every parameter of the other common object; colour collections are not shared. */
    public MolPainterCommon(MolPainterCommon c) {
        invisibleSets = c.invisibleSets;
        dispopts = c.dispopts;
        dispoptsExt = c.dispoptsExt;
        ligandOrder = c.ligandOrder;
        atomNumberingType = c.atomNumberingType;
        fogFactor = c.fogFactor;
        atomSize = c.atomSize;
        bondLength = c.bondLength;
        bondSpacing = c.bondSpacing;
        bondHashSpacing = c.bondHashSpacing;
        boldBondWidth = c.boldBondWidth;
        wireThickness = c.wireThickness;
        stickThickness = c.stickThickness;
        ballRadius = c.ballRadius;
        marginSize = c.marginSize;
        attachmentPointsVisible = c.attachmentPointsVisible;
        aminoAcidBondColoring = c.aminoAcidBondColoring;
        automaticReaction = c.automaticReaction;
        errorVisible = c.errorVisible;
        valenceErrorVisible = c.valenceErrorVisible;
        valenceErrorVisibleInView = c.valenceErrorVisibleInView;
        mpVisible = c.mpVisible;
        zeroBasedAtomIndexing = c.zeroBasedAtomIndexing;
        pngTransparency = c.pngTransparency;
        // Font is immutable, so the instance is shared.
        baseFont = c.baseFont;
        // The set colour arrays are cloned so later set colour changes on either object stay
        // separate; the Color objects are immutable and shared.
        atomSetColors = c.atomSetColors.clone();
        bondSetColors = c.bondSetColors.clone();
    }

    // ------------------------------------------------------------------ unit conversions

    /** @return the label font size (points) of an atom size (Angstrom) */
    public static double convertAtomSizeToFontSize(double atomSize) {
        // The default atom size 0.4 gives 10.4 points.
        return atomSize * FONT_SIZE_PER_ATOM_SIZE;
    }

    /** @return the atom size (Angstrom) of a label font size (points) */
    public static double convertFontSizeToAtomSize(double fontSize) {
        // A 13 point font gives atom size 0.5.
        return fontSize / FONT_SIZE_PER_ATOM_SIZE;
    }

    public static double convertFontSizeToAtomSize(int fontSize) {
        return convertFontSizeToAtomSize((double) fontSize);
    }

    /** @return a length in molecule units (Angstrom) as points at the resolution independent scale */
    public static double convertCCUnitToPtSize(double ccLength) {
        // 1.54 Angstrom gives 27.72 points.
        return ccLength * RESOLUTION_INDEPENDENT_SCALE;
    }

    /** @return a resolution independent scale (image export's) as the scale of this display */
    public static double correctWithScreenResolution(double scale) {
        // Scale 18 becomes 24, and 36 becomes 48.
        return scale * DEFAULT_PAINT_SCALE / RESOLUTION_INDEPENDENT_SCALE;
    }

    /** @return a display scale as a resolution independent scale (image export's) */
    public static double removeResolutionCorrectionFromScale(double scale) {
        // The inverse of correctWithScreenResolution: 24 becomes 18.
        return scale * RESOLUTION_INDEPENDENT_SCALE / DEFAULT_PAINT_SCALE;
    }

    /**
     * @param s "off", "hetero", "heteroterm" or "all" (case-insensitive)
     * @return the implicit hydrogen display bits
     * @throws IllegalArgumentException for another value
     */
    public static int getImplicitHFlagsOf(String s) {
        // The index is the bit value itself, so IMPLICITH_LEVELS must list the modes in bit order
        // and the field must be the lowest bits.
        int i = indexOfIgnoreCase(DispOptConsts.IMPLICITH_LEVELS, s);
        if (i < 0) {
            throw new IllegalArgumentException("Invalid implicit hydrogen display mode: " + s);
        }
        return i;
    }

    /**
     * @param s a rendering style name ("wireframe", "sticks", ...)
     * @return the rendering style bits
     * @throws IllegalArgumentException for an unknown style
     */
    public static int getRenderingFlagsOf(String s) {
        int i = indexOfIgnoreCase(DispOptConsts.RENDERING_STYLES, s);
        if (i < 0) {
            throw new IllegalArgumentException("Invalid rendering style: " + s);
        }
        // The order of RENDERING_STYLES fixes the bit values of each style.
        return i << DispOptConsts.RENDERING_OFFSET;
    }

    private static int indexOfIgnoreCase(String[] arr, String s) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equalsIgnoreCase(s)) {
                // equalsIgnoreCase gives false for null, so a null name is reported as invalid by
                // the callers.
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ display options

    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int opts) {
        dispopts = opts;
    }

    public void setDispopts(Integer opts) {
        // Unboxes, so a null Integer throws NullPointerException.
        setDispopts(opts.intValue());
    }

    /** Sets the display option bits under the mask, keeping the others. */
    public void setDispopts(int opts, int mask) {
        // Example: dispopts 0b1010, opts 0b0101 and mask 0b0011 give 0b1001.
        dispopts = (dispopts & ~mask) | (opts & mask);
    }

    public int getDispoptsExt() {
        return dispoptsExt;
    }

    public void setDispoptsExt(int opts) {
        dispoptsExt = opts;
    }

    public void setDispoptsExt(Integer opts) {
        // Unboxes, so a null Integer throws NullPointerException.
        setDispoptsExt(opts.intValue());
    }

    private boolean flag(int bit) {
        return (dispopts & bit) != 0;
    }

    private void flag(int bit, boolean on) {
        dispopts = on ? dispopts | bit : dispopts & ~bit;
    }

    private boolean extFlag(int bit) {
        return (dispoptsExt & bit) != 0;
    }

    private void extFlag(int bit, boolean on) {
        dispoptsExt = on ? dispoptsExt | bit : dispoptsExt & ~bit;
    }

    public RenderingStyle getRenderingStyle() {
        return RenderingStyle.get(dispopts);
    }

    public void setRenderingStyle(RenderingStyle style) {
        dispopts = style.set(dispopts);
    }

    /** @return "off", "hetero", "heteroterm" or "all" */
    public String getImplicitH() {
        // The masked value is used as the array index, which relies on the implicit H field being
        // the lowest bits.
        return DispOptConsts.IMPLICITH_LEVELS[dispopts & DispOptConsts.IMPLICITH_MASK];
    }

    public void setImplicitH(String mode) {
        setDispopts(getImplicitHFlagsOf(mode), DispOptConsts.IMPLICITH_MASK);
    }

    /** @return true unless implicit hydrogens are hidden */
    public boolean isImplicitHEnabled() {
        return (dispopts & DispOptConsts.IMPLICITH_MASK) != DispOptConsts.IMPLICITH_OFF;
    }

    /** @return "mono", "cpk", "shapely" or "group" */
    public String getColorScheme() {
        // The colour field shifted down indexes COLOR_SCHEMES, so the array order fixes the bit
        // values.
        return DispOptConsts.COLOR_SCHEMES[(dispopts & DispOptConsts.COLORS_MASK) >> DispOptConsts.COLORS_OFFSET];
    }

    public void setColorScheme(String scheme) {
        int i = indexOfIgnoreCase(DispOptConsts.COLOR_SCHEMES, scheme);
        if (i < 0) {
            throw new IllegalArgumentException("Invalid color scheme: " + scheme);
        }
        setDispopts(i << DispOptConsts.COLORS_OFFSET, DispOptConsts.COLORS_MASK);
    }

    /** @return "off", "inChain" or "on" */
    public String getCarbonVisibility() {
        int i = (dispopts & DispOptConsts.CARBON_VIS_MASK) >> DispOptConsts.CARBON_VIS_OFFSET;
        // A field value past the named styles is clamped to the last one instead of throwing.
        return DispOptConsts.CARBON_VIS_STYLES[Math.min(i, DispOptConsts.CARBON_VIS_STYLES.length - 1)];
    }

    public void setCarbonVisibility(String s) {
        int i = indexOfIgnoreCase(DispOptConsts.CARBON_VIS_STYLES, s);
        if (i < 0) {
            throw new IllegalArgumentException("Invalid carbon visibility: " + s);
        }
        setDispopts(i << DispOptConsts.CARBON_VIS_OFFSET, DispOptConsts.CARBON_VIS_MASK);
    }

    public boolean isCarbonVisible() {
        // Compares the whole masked field, since the carbon styles are values of one field, not
        // separate bits.
        return (dispopts & DispOptConsts.CARBON_VIS_MASK) == DispOptConsts.CARBON_VIS_ON;
    }

    public boolean isCarbonNotVisible() {
        return (dispopts & DispOptConsts.CARBON_VIS_MASK) == DispOptConsts.CARBON_VIS_OFF;
    }

    /** @return true if carbons are shown at chain ends and where their neighbourhood asks for it */
    public boolean isCarbonConditionallyVisible() {
        return (dispopts & DispOptConsts.CARBON_VIS_MASK) == DispOptConsts.CARBON_VIS_INCHAIN;
    }

    /** @return the down wedge convention, "mdl" or "daylight" */
    public String getDownWedge() {
        return flag(DispOptConsts.DAYLIGHT_DOWNWEDGE_FLAG) ? DispOptConsts.DAYLIGHT_DOWNWEDGE_S
                : DispOptConsts.MDL_DOWNWEDGE_S;
    }

    public void setDownWedge(String s) {
        // Anything not equal to DAYLIGHT_DOWNWEDGE_S ignoring case, null included, clears the flag
        // and so selects the MDL convention.
        flag(DispOptConsts.DAYLIGHT_DOWNWEDGE_FLAG, DispOptConsts.DAYLIGHT_DOWNWEDGE_S.equalsIgnoreCase(s));
    }

    public void setDownWedge(Object s) {
        // String.valueOf turns null into "null", which clears the flag like any other unknown
        // value.
        setDownWedge(String.valueOf(s));
    }

    /** @return the style of any bonds, "auto", "dashed" or "solid" */
    public String getAnyBond() {
        return AnyBondStyle.get(dispopts).toString();
    }

    public void setAnyBond(String style) {
        dispopts = AnyBondStyle.toAnyBondStyle(style).set(dispopts);
    }

    /** @return the R/S label mode bits shifted down (0 off, 1 selected, 2 all, 3 all possible) */
    public int getChiralitySupport() {
        return (dispopts & DispOptConsts.RS_MASK) >> DispOptConsts.RS_OFFSET;
    }

    /** Sets the R/S label mode (0 off, 1 selected, 2 all, 3 all possible). */
    public void setChiralitySupport(int mode) {
        // The shifted mode is masked, so bits of a larger mode outside the field are dropped and
        // the other options stay intact.
        dispopts = (dispopts & ~DispOptConsts.RS_MASK) | ((mode << DispOptConsts.RS_OFFSET) & DispOptConsts.RS_MASK);
    }

    public String getCoordinateBondStyle() {
        return CoordinateBondStyle.get(dispoptsExt).toString();
    }

    public void setCoordinateBondStyle(String s) {
        dispoptsExt = CoordinateBondStyle.toCoordinateBondStyle(s).set(dispoptsExt);
    }

    public String getCoordinateBondStyleAtMulticenter() {
        return CoordinateBondOnMulticenterStyle.get(dispoptsExt).toString();
    }

    public void setCoordinateBondStyleAtMulticenter(String s) {
        dispoptsExt = CoordinateBondOnMulticenterStyle.toCoordinateBondStyle(s).set(dispoptsExt);
    }

    /** @return "on", "off" or "showOnlyWithDefinition" */
    public String getLigandOrderVisibility() {
        return DispOptConsts.LIGAND_ORDER_STYLES[ligandOrder];
    }

    public void setLigandOrderVisibility(String s) {
        int i = indexOfIgnoreCase(DispOptConsts.LIGAND_ORDER_STYLES, s);
        if (i < 0) {
            throw new IllegalArgumentException("Invalid ligand order visibility: " + s);
        }
        // Only the index is kept; it stays a valid index because invalid names throw before this.
        ligandOrder = i;
    }

    public boolean isSetColoringEnabled() {
        return flag(DispOptConsts.SET_SCHEME_FLAG);
    }

    public void setSetColoringEnabled(boolean b) {
        flag(DispOptConsts.SET_SCHEME_FLAG, b);
    }

    public boolean isGrinvVisible() {
        return flag(DispOptConsts.GRINV_FLAG);
    }

    public void setGrinvVisible(boolean b) {
        flag(DispOptConsts.GRINV_FLAG, b);
    }

    public void setAtomNumbersVisible(boolean b) {
        flag(DispOptConsts.ATNUM_FLAG, b);
    }

    public boolean isAtomMappingVisible() {
        return flag(DispOptConsts.ATMAP_FLAG);
    }

    public void setAtomMappingVisible(boolean b) {
        flag(DispOptConsts.ATMAP_FLAG, b);
    }

    public boolean isBondLengthVisible() {
        return flag(DispOptConsts.BONDLEN_FLAG);
    }

    public void setBondLengthVisible(boolean b) {
        flag(DispOptConsts.BONDLEN_FLAG, b);
    }

    public boolean areLonePairsVisible() {
        return flag(DispOptConsts.LP_FLAG);
    }

    public void setLonePairsVisible(boolean b) {
        flag(DispOptConsts.LP_FLAG, b);
    }

    public boolean areLonePairsAutoCalc() {
        return flag(DispOptConsts.LP_AUTO_FLAG);
    }

    public void setLonePairsAutoCalc(boolean b) {
        flag(DispOptConsts.LP_AUTO_FLAG, b);
    }

    public boolean isAbsLabelVisible() {
        return flag(DispOptConsts.ABS_FLAG);
    }

    public void setAbsLabelVisible(boolean b) {
        flag(DispOptConsts.ABS_FLAG, b);
    }

    /** @return true if R-group definitions are drawn beside the root structure */
    public boolean isRgDefinitionVisible() {
        return flag(DispOptConsts.RGROUPS_FLAG);
    }

    public void setRgDefinitionVisible(boolean b) {
        flag(DispOptConsts.RGROUPS_FLAG, b);
    }

    /** @return true if atom symbols are drawn in 3D rendering styles */
    public boolean isAtomSymbolsVisible3D() {
        return flag(DispOptConsts.ATSYM_FLAG);
    }

    public boolean isAtomPropertiesVisible() {
        return extFlag(DispOptConsts.ATPROP_FLAG);
    }

    public void setAtomPropertiesVisible(boolean b) {
        extFlag(DispOptConsts.ATPROP_FLAG, b);
    }

    public boolean isRLogicVisible() {
        return extFlag(DispOptConsts.RLOGIC_FLAG);
    }

    public void setRLogicVisible(boolean b) {
        extFlag(DispOptConsts.RLOGIC_FLAG, b);
    }

    public boolean isValencePropertyVisible() {
        return extFlag(DispOptConsts.VALENCE_PROP_VISIBILITY_FLAG);
    }

    public void setValencePropertyVisible(boolean b) {
        extFlag(DispOptConsts.VALENCE_PROP_VISIBILITY_FLAG, b);
    }

    public boolean isLigandErrorVisible() {
        return extFlag(DispOptConsts.LIGAND_ERROR_VISIBILITY_FLAG);
    }

    public void setLigandErrorVisible(boolean b) {
        extFlag(DispOptConsts.LIGAND_ERROR_VISIBILITY_FLAG, b);
    }

    public boolean isChargeWithCircle() {
        return extFlag(DispOptConsts.CHARGE_WITH_CIRCLE_FLAG);
    }

    public void setChargeWithCircle(boolean b) {
        extFlag(DispOptConsts.CHARGE_WITH_CIRCLE_FLAG, b);
    }

    public boolean isLonePairsAsLine() {
        return extFlag(DispOptConsts.LONE_PAIRS_AS_LINE_FLAG);
    }

    public void setLonePairsAsLine(boolean b) {
        extFlag(DispOptConsts.LONE_PAIRS_AS_LINE_FLAG, b);
    }

    public boolean isOneLetterPeptideDisplay() {
        return extFlag(DispOptConsts.PEPTIDE_DISPLAY_SETTINGS_FLAG);
    }

    public boolean isThreeLetterPeptideDisplay() {
        return !isOneLetterPeptideDisplay();
    }

    /** @param s "1-letter" or "3-letter" */
    public void setPeptideDisplaySettings(String s) {
        // Exact, case-sensitive comparison: anything but the one-letter constant, null included,
        // selects the three-letter display.
        extFlag(DispOptConsts.PEPTIDE_DISPLAY_SETTINGS_FLAG, DispOptConsts.ONE_LETTER_PEPTIDE_DISPLAY_S.equals(s));
    }

    public void setPeptideDisplaySettings(Object s) {
        // String.valueOf turns null into "null", which selects the three-letter display.
        setPeptideDisplaySettings(String.valueOf(s));
    }

    /** @return the one-letter code of a three-letter amino acid name, or the name itself */
    public String getOneLetterFormatOfPeptide(String threeLetter) {
        for (int i = 0; i < ONE_LETTER_CODES.length; i += 2) {
            // Case-insensitive; unknown names come back unchanged, and null comes back as null.
            if (ONE_LETTER_CODES[i].equalsIgnoreCase(threeLetter)) {
                return ONE_LETTER_CODES[i + 1];
            }
        }
        return threeLetter;
    }

    // ------------------------------------------------------------------ plain flags

    public boolean areAttachmentPointsVisible() {
        return attachmentPointsVisible;
    }

    public void setAttachmentPointsVisible(boolean b) {
        attachmentPointsVisible = b;
    }

    public boolean isAminoAcidBondColoringEnabled() {
        return aminoAcidBondColoring;
    }

    public void setAminoAcidBondColoringEnabled(boolean b) {
        aminoAcidBondColoring = b;
    }

    /**
     * @return true if residues (amino acid S-groups) with free attachment points are highlighted,
     *         as while the editor draws a bond from a residue
     */
    public boolean isAminoAcidModeOn() {
        return aminoAcidMode;
    }

    /**
     * Turns the highlighting of residues with free attachment points on or off; the editor turns
     * it on while a bond is drawn from a residue. Off by default, so exported images never show it.
     */
    public void setAminoAcidMode(boolean b) {
        aminoAcidMode = b;
    }

    public boolean isAutomaticReactionEnabled() {
        return automaticReaction;
    }

    public void setAutomaticReactionEnabled(boolean b) {
        automaticReaction = b;
    }

    public boolean isErrorVisible() {
        return errorVisible;
    }

    public void setErrorVisible(boolean b) {
        errorVisible = b;
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisible(boolean b) {
        valenceErrorVisible = b;
    }

    public boolean isValenceErrorVisibleInView() {
        return valenceErrorVisibleInView;
    }

    public void setValenceErrorVisibleInView(boolean b) {
        valenceErrorVisibleInView = b;
    }

    public boolean isMPVisible() {
        return mpVisible;
    }

    public void setMPVisible(boolean b) {
        mpVisible = b;
    }

    public boolean isZeroBasedAtomIndexingEnabled() {
        return zeroBasedAtomIndexing;
    }

    public void setZeroBasedAtomIndexingEnabled(boolean b) {
        zeroBasedAtomIndexing = b;
    }

    public boolean getPngTransparency() {
        return pngTransparency;
    }

    public void setPngTransparency(boolean b) {
        pngTransparency = b;
    }

    public int getAtomNumberingType() {
        return atomNumberingType;
    }

    public void setAtomNumberingType(int type) {
        atomNumberingType = type;
    }

    public int getFogFactor() {
        return fogFactor;
    }

    public void setFogFactor(int f) {
        fogFactor = f;
    }

    // ------------------------------------------------------------------ sizes

    public double getAtomSize() {
        return atomSize;
    }

    public synchronized void setAtomSize(double s) {
        atomSize = s;
        // Every derived font size depends on the atom size, so the cache is replaced, not cleared;
        // a reader still holding the old map finishes its lookup undisturbed.
        fontSettingsCache = new ConcurrentHashMap<>();
    }

    public double getBondLength() {
        return bondLength;
    }

    public void setBondLength(double l) {
        bondLength = l;
    }

    /** @return the factor of the bond length unit in the painter's magnification (1: Angstrom) */
    public int getBondLengthScaleModifier() {
        return 1;
    }

    /** @return the distance of the lines of a multiple bond relative to the bond length */
    public double getBondSpacing() {
        return bondSpacing;
    }

    public void setBondSpacing(double s) {
        bondSpacing = s;
    }

    /** @return the distance of the lines of a multiple bond in molecule units */
    public double getBondSpacingInCCLengthUnit() {
        // The fixed factor 1.54 is used whatever bondLength is: the default spacing 0.18 gives
        // 0.2772.
        return bondSpacing * 1.54;
    }

    public double getBondHashSpacing() {
        return bondHashSpacing;
    }

    public void setBondHashSpacing(double s) {
        bondHashSpacing = s;
    }

    public double getBoldBondWidth() {
        return boldBondWidth;
    }

    public void setBoldBondWidth(double w) {
        boldBondWidth = w;
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double t) {
        wireThickness = t;
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double t) {
        stickThickness = t;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double r) {
        ballRadius = r;
    }

    /** @return the margin around the structure, in pixels at the scale 18 (it grows with the scale) */
    public double getMarginSize() {
        return marginSize;
    }

    public void setMarginSize(double m) {
        marginSize = m;
    }

    public void setMarginSize(int m) {
        setMarginSize((double) m);
    }

    /** @return the width in pixels of bond lines at the scale: the stick thickness in the stick styles, the wire thickness otherwise */
    public double getLineThicknessForScale(double scale) {
        RenderingStyle style = getRenderingStyle();
        double t = (style == RenderingStyle.STICKS || style == RenderingStyle.BALLSTICK)
                ? stickThickness : wireThickness;
        // Never thinner than half a pixel: wire 0.064 at scale 5 would give 0.32, so 0.5 is used;
        // at scale 24 it gives about 1.54.
        return Math.max(t * scale, 0.5);
    }

    // ------------------------------------------------------------------ fonts

    /** Sets the base label font (its style and family; the size follows the atom size). */
    public void setBaseFont(Font f, Graphics2D g) {
        if (f != null) {
            baseFont = f;
            // The font's size becomes the atom size, which also empties the font cache; a 13 point
            // font gives 0.5.
            setAtomSize(convertFontSizeToAtomSize(f.getSize2D()));
        }
    }

    /** @deprecated the charge font is the base font; kept for old callers */
    @Deprecated
    public void setChargeFont(Font f, Object unused) {
        setBaseFont(f, null);
    }

    /** @return the font settings at the default paint scale */
    public FontSettings getBaseFontSettings() {
        return getFontSettingsFor(DEFAULT_PAINT_SCALE, null);
    }

    /** @return the size (pixels) of charge labels at the default scale */
    public double getChargeFontSize() {
        return getBaseFontSettings().getSmallFont().getSize2D();
    }

    /** @return the label font settings at the scale, measured in the graphics' rendering context */
    public FontSettings getFontSettingsFor(double scale, Graphics2D g) {
        // Size follows atom size and scale, at least 1 point: atom size 0.4 gives 10.4 at scale 18
        // and about 13.87 at scale 24.
        float size = (float) Math.max(1.0, atomSize * FONT_SIZE_PER_ATOM_SIZE * scale / RESOLUTION_INDEPENDENT_SCALE);
        // Settings measured in a graphics' render context are built fresh each time and never
        // cached, since they depend on that context.
        if (g != null) {
            return new FontSettings(baseFont.deriveFont(size), g.getFontRenderContext());
        }
        // no lock on this (see COLOR_LOCK)
        Map<Double, FontSettings> cache = fontSettingsCache;
        if (cache == null) {
            cache = fontSettingsCache = new ConcurrentHashMap<>();
        }
        // Keyed by the float size widened to double, so scales giving the same size share one
        // entry.
        return cache.computeIfAbsent((double) size, s -> new FontSettings(baseFont.deriveFont(size), null));
    }

    /**
     * @return the font settings of the atom's set when the document gives that set its own font,
     *         else the default settings
     */
    public FontSettings getAtomSetFontSettings(MolAtom atom, MDocument doc, double scale, Graphics2D g,
                                               FontSettings defaultSettings) {
        if (doc != null && atom != null && atom.getSetSeq() > 0) {
            MFont f = doc.getAtomSetFont(atom.getSetSeq());
            if (f != null) {
                Font awt = f.getAWTFont();
                // Set fonts are sized relative to the resolution independent scale: a 12 point set
                // font at scale 24 becomes 16, and never less than 1.
                float size = (float) (awt.getSize2D() * scale / RESOLUTION_INDEPENDENT_SCALE);
                return new FontSettings(awt.deriveFont(Math.max(1f, size)), g != null ? g.getFontRenderContext() : null);
            }
        }
        return defaultSettings != null ? defaultSettings : getFontSettingsFor(scale, g);
    }

    // ------------------------------------------------------------------ colours

    /** Not this: the bound providers lock this and then themselves, while holding themselves. */
    private static final Object COLOR_LOCK = new Object();

    /** @return the colour collection for the background, shared with the other painters using it */
    public ColorCollection reuseColorCollection(Color background) {
        // One static lock for all instances, with registration inside it, so
        // removeColorCollectionFromMap cannot drop a collection between its lookup and its
        // registration.
        synchronized (COLOR_LOCK) {
            if (colorCollections == null) {
                colorCollections = new HashMap<>();
            }
            // One collection per background colour; painters with the same background share it.
            ColorCollection c = colorCollections.computeIfAbsent(background, ColorCollection::new);
            c.registerPainter();
            return c;
        }
    }

    /** Releases a colour collection taken with {@link #reuseColorCollection}; it is dropped when no painter uses it. */
    public void removeColorCollectionFromMap(ColorCollection c) {
        synchronized (COLOR_LOCK) {
            if (c == null || colorCollections == null) {
                return;
            }
            c.unregisterPainter();
            if (!c.isUsed()) {
                // Removed by value because the key is the background; the next reuse call for that
                // background builds a new one.
                colorCollections.values().remove(c);
            }
        }
    }

    /** @return the colour of the multipage margins */
    public Color getMultipageMarginColor() {
        return new Color(0xE0E0E0);
    }

    /** Sets the colour of an atom set; @return true if it changed */
    public boolean setAtomSetColor(int set, Color c) {
        // The array grows to fit the set index; a negative set throws
        // ArrayIndexOutOfBoundsException.
        if (set >= atomSetColors.length) {
            atomSetColors = Arrays.copyOf(atomSetColors, set + 1);
        }
        // Setting null over null, or a colour equal to the current one, reports no change.
        boolean changed = c == null ? atomSetColors[set] != null : !c.equals(atomSetColors[set]);
        atomSetColors[set] = c;
        return changed;
    }

    /** Sets the colour of a bond set; @return true if it changed */
    public boolean setBondSetColor(int set, Color c) {
        if (set >= bondSetColors.length) {
            bondSetColors = Arrays.copyOf(bondSetColors, set + 1);
        }
        boolean changed = c == null ? bondSetColors[set] != null : !c.equals(bondSetColors[set]);
        bondSetColors[set] = c;
        return changed;
    }

    /** @return the colour of the atom set: the document's, else this painter's, else null */
    public Color getAtomSetColor(int set, MDocument doc, ColorCollection colors) {
        // -1 from the document means no colour for the set; a document colour wins over this
        // painter's and keeps its alpha byte.
        if (doc != null && doc.getAtomSetRGB(set) != -1) {
            return new Color(doc.getAtomSetRGB(set), true);
        }
        return set < atomSetColors.length ? atomSetColors[set] : null;
    }

    /**
     * @return the colour of the bond set when set colouring is on (or the set is coloured by the
     *         document's colour mode), else null
     */
    public Color getBondSetColor(int set, MDocument doc, ColorCollection colors) {
        // Set 0 and negative sets never get a set colour.
        if (set <= 0) {
            return null;
        }
        // A document colour mode other than 0 colours the set even while set colouring is off.
        boolean byMode = doc != null && doc.getBondSetColorMode(set) != 0;
        if (!isSetColoringEnabled() && !byMode) {
            return null;
        }
        if (doc != null && doc.getBondSetRGB(set) != -1) {
            return new Color(doc.getBondSetRGB(set), true);
        }
        return set < bondSetColors.length ? bondSetColors[set] : null;
    }

    /**
     * @return the atom's colour: its set colour when set colouring applies, else the colour the
     *         scheme gives (element colours for cpk, residue colours for shapely and group, the
     *         foreground for mono)
     */
    public Color getColor(MolAtom atom, MDocument doc, ColorCollection colors) {
        int set = atom.getSetSeq();
        // Only atoms of a positive set take a set colour; a set with no colour anywhere falls back
        // to the scheme.
        if (set > 0 && (isSetColoringEnabled() || (doc != null && doc.getAtomSetColorMode(set) != 0))) {
            Color c = getAtomSetColor(set, doc, colors);
            if (c != null) {
                return c;
            }
        }
        // The masked field is compared with whole scheme constants. Negative element numbers and
        // residue values are clamped to 0 before the lookup.
        switch (dispopts & DispOptConsts.COLORS_MASK) {
            case DispOptConsts.CPK_SCHEME:
                return colors.getElemColor(Math.max(0, atom.getAtno()));
            case DispOptConsts.SHAPELY_SCHEME:
                return colors.getResidueTypeColor(Math.max(0, atom.getResidueType()));
            case DispOptConsts.GROUP_SCHEME:
                return colors.getResidueSeqColor(Math.max(0, atom.getResidueSeq()));
            default:
                return colors.getForeground();
        }
    }

    /** @return the fog shades of the atom's colour */
    public Shades getShades(MolAtom atom, MDocument doc, ColorCollection colors) {
        return colors.getShades(getColor(atom, doc, colors));
    }

    /** @return the fog shades of the bond's colour: its set colour, else its first atom's colour */
    public Shades getShades(MolBond bond, MDocument doc, ColorCollection colors) {
        Color c = getBondSetColor(bond.getSetSeq(), doc, colors);
        // A bond without a set colour takes its first atom's colour.
        return colors.getShades(c != null ? c : getColor(bond.getAtom1(), doc, colors));
    }

    /**
     * Writes this painter's set colours into the molecule's document for the sets the document
     * leaves unset, so that exported documents keep the colours they were drawn with.
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol, Color background) {
        MDocument doc = mol.getDocument();
        if (doc == null) {
            return;
        }
        for (int i = 0; i < atomSetColors.length; i++) {
            // Only entries the document leaves at -1 are filled, so colours it already has are
            // kept.
            if (atomSetColors[i] != null && doc.getAtomSetRGB(i) == -1) {
                doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
            }
        }
        for (int i = 0; i < bondSetColors.length; i++) {
            if (bondSetColors[i] != null && doc.getBondSetRGB(i) == -1) {
                doc.setBondSetRGB(i, bondSetColors[i].getRGB());
            }
        }
    }

    // ------------------------------------------------------------------ visibility and order

    /** @return true unless the atom or bond set is hidden */
    public boolean isSetVisible(int set) {
        // Only sets 0..63 fit in the long; 1L << 64 would wrap to bit 0, so sets outside that
        // range are always visible. Set 3 is hidden when bit 3 (value 8) is on.
        return set >= 64 || set < 0 || (invisibleSets & (1L << set)) == 0;
    }

    /** @return true if the graphical object is drawn: electron containers only while lone pairs are shown */
    public boolean isVisibleObject(MObject o, MDocument doc) {
        // Null is never visible.
        return o != null && (!(o instanceof MElectronContainer) || areLonePairsVisible());
    }

    /**
     * Orders the objects back to front by their depth on screen: atoms by their own depth, bonds
     * by the mean depth of their atoms, other objects keep their place at depth 0 after the
     * structure behind them.
     */
    public List<Object> zsort(MoleculeGraph mol, DPoint3[] screenCoords, List objs, CTransform3D t) {
        // Identity keys, so objects that compare equal by equals still keep their own depth.
        Map<Object, Double> depth = new IdentityHashMap<>();
        for (Object o : objs) {
            depth.put(o, depthOf(o, mol, screenCoords));
        }
        List<Object> sorted = new ArrayList<>(objs);
        // Depths are computed once before sorting, not in the comparator; List.sort is stable, so
        // equal depths keep their input order.
        sorted.sort((a, b) -> Double.compare(depth.get(a), depth.get(b)));
        return sorted;
    }

    private static double depthOf(Object o, MoleculeGraph mol, DPoint3[] screen) {
        if (o instanceof MolAtom) {
            int i = mol.indexOf((MolAtom) o);
            // An atom not in the graph, or with no screen coordinate, sits at depth 0.
            return i >= 0 && i < screen.length ? screen[i].z : 0;
        }
        if (o instanceof MolBond) {
            MolBond b = (MolBond) o;
            return (depthOf(b.getAtom1(), mol, screen) + depthOf(b.getAtom2(), mol, screen)) / 2;
        }
        if (o instanceof MolAtom[]) {
            MolAtom[] a = (MolAtom[]) o;
            // A pair of atoms sits at the mean depth of the two; arrays of other lengths at 0.
            return a.length == 2 ? (depthOf(a[0], mol, screen) + depthOf(a[1], mol, screen)) / 2 : 0;
        }
        // Any other object gets the largest depth and so sorts after every atom and bond.
        return Double.MAX_VALUE;
    }
}
