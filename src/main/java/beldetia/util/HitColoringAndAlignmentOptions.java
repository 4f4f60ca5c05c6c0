package beldetia.util;

import beldetia.common.util.ColorParser;
import beldetia.common.util.ColorPrinter;

import java.awt.Color;
import java.util.ArrayList;

/**
 *
 * Substructure hit alignment and coloring options.
 *
 *
 */
public final class HitColoringAndAlignmentOptions implements Cloneable {

    private static final String DISPLAY_LABELS_AND_BOXES_NAME = "displayLabelsAndBoxes";
    private static final String QUERY_DISPLAY_NAME = "queryDisplay";
    private static final String HIT_HOMOLOGY_COLOR_NAME = "hitHomologyColor";
    private static final String NON_HIT_COLOR3D_NAME = "nonHitColor3D";
    private static final String NON_HIT_COLOR_NAME = "nonHitColor";
    private static final String HIT_COLOR_NAME = "hitColor";
    private static final String SIMILARITY_NAME = "similarity";
    private static final String ENUMERATE_MARKUSH_NAME = "enumerateMarkush";
    private static final String MARKUSH_DISPLAY_MODE_NAME = "markushDisplayMode";
    private static final String REMOVE_UNUSED_DEF_NAME = "removeUnusedDef";
    //Just an alias for hitColoring
    private static final String COLORING_NAME = "coloring";
    private static final String HIT_COLORING_NAME = "hitColoring";
    private static final String ALIGNMENT_MODE_NAME = "alignmentMode";
    //Just an alias for alignmentMode
    private static final String ALIGN_NAME = "align";


    /**
     * No alignment
     */
    public static final int ALIGNMENT_OFF = 0;

    /**
     * Simple rotate, ignores hit
     */
    public static final int ALIGNMENT_ROTATE = 1;

    /**
     * all the changes done in case of Markush structures are taken back
     */
    public static final int ALIGNMENT_PARTIAL_CLEAN = 2;


    /**
     * Hit highlight Markush mode: Markush structure should be displayed as in the supergraph format.
     * This option is the default option and is always enabled.
     */
    public static final int ORIGINAL_MARKUSH = 0;

    /**
     * Hit highlight Markush mode:
     * Markush structure should be displayed as in the supergraph format, with new atoms for the R-groups
     * that do not have definitions in the Markush structure
     * The reduced Markush structure with minimum matching elements display only.
     */
    public static final int MARKUSH_REDUCTION = 1;

    public static final int MARKUSH_REDUCTION_HGEXPANSION = 2;

    /**
     * Set to true if hits were highlighted(atoms were coloured)
     */
    @Deprecated
    public boolean coloring = false;

    @Deprecated
    public boolean enumerateMarkush = false;

    /**
     * Gets 'enumerateMarkush' option. If this option is set to 'true' then Markush structure will be displayed in reduced mode,
     * otherwise, in {@link HitColoringAndAlignmentOptions#ORIGINAL_MARKUSH original} mode.
     * Default value is false.
     */
    public boolean getEnumerateMarkush() {
        return this.enumerateMarkush;
    }


    /**
     * If this option is set to true then Markush structure will be displayed in reduced mode,
     * otherwise, in {@link HitColoringAndAlignmentOptions#ORIGINAL_MARKUSH original} mode.
     * Default value is false.
     */
    public void setEnumerateMarkush(boolean all) {
        this.enumerateMarkush = all;
    }

    /**
     * Determines which hit should be displayed in case of Markush targets.
     * Default value is {@link HitColoringAndAlignmentOptions#ORIGINAL_MARKUSH HitColoringAndAlignmentOptions.ORIGINAL_MARKUSH}
     */
    @Deprecated
    public int markushDisplayMode = 0;

    /**
     * Alignment mode, one of the ALIGNMENT_* constants.
     */
    @Deprecated
    public int alignmentMode = 0;

    /**
     * Color for matching atoms
     */
    @Deprecated
    public Color hitColor = Color.blue;

    /**
     * Color for homology groups atoms
     */
    @Deprecated
    public Color hitHomologyColor = Color.green;
    
    /**
     * Color for non-matching atoms
     */
    @Deprecated
    public Color nonHitColor = Color.black;

    /**
     * Color for the unhighlighted part of the molecule if 3D
     * coloring is used
     */
    @Deprecated
    public Color nonHitColor3D = Color.gray;

    public static final int SIMILARITY_OFF = 1;
    public static final int DISSIMILARITY = 2;
    public static final int SIMILARITY = 3;

    /**
     * Controls the similarity/dissimilarity score display. Possible values are:
     * {@link HitColoringAndAlignmentOptions#SIMILARITY}, {@link HitColoringAndAlignmentOptions#DISSIMILARITY},
     * and  {@link HitColoringAndAlignmentOptions#SIMILARITY_OFF}.
     */
    @Deprecated
    public int similarityScoreDisplay = SIMILARITY;

    private boolean queryDisplay = false;

    /**
     * Controls the removal of unused mcs atom definitions from the query rasults in multiple results
     */
	private boolean removeUnusedDefinitions = true;

	public static final String QUERY_LABEL  = "Query";
	public static final String TARGET_LABEL = "Target";
	public static final String SIMILARITY_LABEL = "Score";
	
	private boolean displayLabelsAndBoxes = false;

    /**
     * If true the query will be displayed below the hit.
     * In case of Markush targets, the query and hit should be displayed in full size.
     */
    public boolean isQueryDisplay() {
		return queryDisplay;
	}

    public void setQueryDisplay(boolean queryDisplay) {
		this.queryDisplay = queryDisplay;
	}

	public boolean isRemoveUnusedDefitions() {
		return removeUnusedDefinitions;
	}

	public void setRemoveUnusedDefinitions(boolean removeUnusedDefinitions) {
		this.removeUnusedDefinitions = removeUnusedDefinitions;
	}

	public boolean isDisplayLabelsAndBoxes() {
		return displayLabelsAndBoxes;
	}

	public void setHitHomologyColor(Color hitHomologyColor) {
		this.hitHomologyColor = hitHomologyColor;
	}

	public Color getHitHomologyColor() {
		return hitHomologyColor;
	}

	public void setDisplayLabelsAndBoxes(boolean displayLabelsAndBoxes) {
		this.displayLabelsAndBoxes = displayLabelsAndBoxes;
	}

    /**
     * Matching is a case-insensitive prefix test against the known keys. A name such as
     * "hitColoring:y" is accepted along with its value part. optionName must not be null.
     */
    public static boolean isAcceptedOptionName(String optionName) {
        String lowerCaseSubstr = optionName.toLowerCase();
        String[] options = {ALIGN_NAME, ALIGNMENT_MODE_NAME, HIT_COLORING_NAME,
            COLORING_NAME, REMOVE_UNUSED_DEF_NAME, MARKUSH_DISPLAY_MODE_NAME, ENUMERATE_MARKUSH_NAME,
            SIMILARITY_NAME, HIT_COLOR_NAME, NON_HIT_COLOR_NAME, NON_HIT_COLOR3D_NAME,
            HIT_HOMOLOGY_COLOR_NAME, QUERY_DISPLAY_NAME, DISPLAY_LABELS_AND_BOXES_NAME};

        for (String o : options) {
            if (lowerCaseSubstr.startsWith(o.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
    
    public static void setOptions(HitColoringAndAlignmentOptions hcaaOptions,
            String hitColorAndAlignOptionList) {
        
        //The default separator is ':' sign in HC&A options.
        String optionSeparator = ":";
        
        //Add default yes values if no interpretation is already provided.
        hitColorAndAlignOptionList = 
                addOptionalValueString(HIT_COLORING_NAME,
                    optionSeparator, "y",
                    hitColorAndAlignOptionList);
        hitColorAndAlignOptionList = 
                addOptionalValueString(COLORING_NAME,
                    optionSeparator, "y",
                    hitColorAndAlignOptionList);
        hitColorAndAlignOptionList = 
                addOptionalValueString(REMOVE_UNUSED_DEF_NAME,
                    optionSeparator, "y",
                    hitColorAndAlignOptionList);
        
        // markushDisplayMode and enumerateMarkush are mutually exclusive. Giving both throws
        // before any field of hcaaOptions is changed.
        CxOptions jcOptions = new CxOptions(hitColorAndAlignOptionList);
        if (jcOptions.getStringValue(MARKUSH_DISPLAY_MODE_NAME) != null &&
                jcOptions.getStringValue(ENUMERATE_MARKUSH_NAME) != null) {
            throw new IllegalArgumentException(
                    "Can not set both markushDisplayMode and enumerateMarkush "
                    + "at the same time.");
        }
        
        //TODO enumerate markush should be eliminated once both logical OR is
        // eliminated for MarkushDisplayMode filtering
        hcaaOptions.setMarkushDisplayMode(jcOptions.getBoolValue(
            ENUMERATE_MARKUSH_NAME, hcaaOptions.enumerateMarkush)
            ? HitColoringAndAlignmentOptions.MARKUSH_REDUCTION
            : HitColoringAndAlignmentOptions.ORIGINAL_MARKUSH);
        // The mode is first derived from enumerateMarkush, falling back to the current flag. It is
        // then overridden here. An unrecognised markushDisplayMode value leaves the derived mode
        // in place rather than throwing.
        String markushDisplayStr = jcOptions.
                getStringValue(MARKUSH_DISPLAY_MODE_NAME);
        
        //If markush display mode is set with the new option string,
        //it has proprity over the previous flag of enumerateMarkush.
        if (markushDisplayStr != null) {
            if (markushDisplayStr.equalsIgnoreCase("o")) {
                hcaaOptions.setMarkushDisplayMode(
                    HitColoringAndAlignmentOptions.ORIGINAL_MARKUSH);
            }
            if (markushDisplayStr.equalsIgnoreCase("r")) {
                hcaaOptions.setMarkushDisplayMode(
                    HitColoringAndAlignmentOptions.MARKUSH_REDUCTION);
            }
            if (markushDisplayStr.equalsIgnoreCase("rhg")) {
                hcaaOptions.setMarkushDisplayMode(
                    HitColoringAndAlignmentOptions
                        .MARKUSH_REDUCTION_HGEXPANSION);
            }

        }

        // Alignment is reset to OFF before parsing, so an earlier alignment on hcaaOptions is not
        // kept when the string omits it. alignmentMode takes precedence over its alias align.
        // Unknown values throw.
        hcaaOptions.setAlignmentMode(
            HitColoringAndAlignmentOptions.ALIGNMENT_OFF);
        String alignModString = jcOptions.getStringValue(ALIGNMENT_MODE_NAME);
        if (alignModString == null) {
            alignModString = jcOptions.getStringValue(ALIGN_NAME);
        }
        if (alignModString != null) {
            if (alignModString.equalsIgnoreCase("off") ||
                alignModString.equalsIgnoreCase("o")
            ) {
                // already set
            } else if (alignModString.equalsIgnoreCase("rotate") ||
                    alignModString.equalsIgnoreCase("r")
            ) {
                hcaaOptions.setAlignmentMode(
                    HitColoringAndAlignmentOptions.ALIGNMENT_ROTATE);
            } else if (alignModString.equalsIgnoreCase("partialClean") ||
                    alignModString.equalsIgnoreCase("p")
            ) {
                hcaaOptions.setAlignmentMode(
                    HitColoringAndAlignmentOptions.ALIGNMENT_PARTIAL_CLEAN);
            } else {
                throw new IllegalArgumentException(
                        "Invalid option for aligmentMode: " + alignModString);
            }
        }
        // Like alignment, the similarity display is reset to SIMILARITY whenever setOptions runs,
        // so it is never inherited from the previous state. Unknown values throw.
        hcaaOptions.setSimilarityScoreDisplay(
            HitColoringAndAlignmentOptions.SIMILARITY);
        String simModString = jcOptions.getStringValue(SIMILARITY_NAME);
        if (simModString != null) {
            if (simModString.equalsIgnoreCase("off") ||
                simModString.equalsIgnoreCase("o")
            ) {
                hcaaOptions.setSimilarityScoreDisplay(
                    HitColoringAndAlignmentOptions.SIMILARITY_OFF);
            } else if (simModString.equalsIgnoreCase("dissimilarity") ||
                    simModString.equalsIgnoreCase("d")
            ) {
                hcaaOptions.setSimilarityScoreDisplay(
                    HitColoringAndAlignmentOptions.DISSIMILARITY);
            } else if (simModString.equalsIgnoreCase("similarity") || 
                    simModString.equalsIgnoreCase("s")
            ) {
                //means the default value
            } else {
                throw new IllegalArgumentException(
                        "Invalid option for similarity: " + simModString);
            }
        }
        
        /* coloring options: hitColoring and coloring are aliases (not both are used in one time) */
        hcaaOptions.coloring = (jcOptions.getStringValue(COLORING_NAME) != null)
            ? jcOptions.getBoolValue(COLORING_NAME, hcaaOptions.coloring)
            : jcOptions.getBoolValue(HIT_COLORING_NAME, hcaaOptions.coloring);

        // A colour that is absent from the string keeps the value currently held by hcaaOptions.
        hcaaOptions.hitColor        = parseColor(jcOptions, HIT_COLOR_NAME, hcaaOptions.hitColor);
        hcaaOptions.nonHitColor     = parseColor(jcOptions, NON_HIT_COLOR_NAME, hcaaOptions.nonHitColor);
        hcaaOptions.nonHitColor3D   = parseColor(jcOptions, NON_HIT_COLOR3D_NAME, hcaaOptions.nonHitColor3D);
        hcaaOptions.setHitHomologyColor
            (parseColor(jcOptions, HIT_HOMOLOGY_COLOR_NAME, hcaaOptions.hitHomologyColor));
        hcaaOptions.setQueryDisplay(jcOptions.getBoolValue
                (QUERY_DISPLAY_NAME, hcaaOptions.queryDisplay));
        hcaaOptions.setRemoveUnusedDefinitions
            (jcOptions.getBoolValue(REMOVE_UNUSED_DEF_NAME, hcaaOptions.removeUnusedDefinitions));
        hcaaOptions.setDisplayLabelsAndBoxes
            (jcOptions.getBoolValue(DISPLAY_LABELS_AND_BOXES_NAME, hcaaOptions.displayLabelsAndBoxes));
        
        
    }

    @Override
    public String toString() {
        return toString(" ");
    }
    
    /**
     * Returns the non-default options in a single string, separated by
     * the given separator.
     */
    public String toString(String optionSeparator) {
        // Example with separator ",": rotate alignment plus coloring gives "sep=,
        // align:r,coloring:y". With the space separator, no "sep=" prefix is written.
        ArrayList<String> list = getOptionList();
        if (list.size() == 0) {
            return "";
        }
        if (optionSeparator == null) {
            optionSeparator = " ";
        }
        StringBuffer b = new StringBuffer();
        if (!optionSeparator.equals(" ")) {
            b.append("sep=" + optionSeparator + " ");
        }
        b.append(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            b.append(optionSeparator + list.get(i));
        }        
        return new String(b);
    }
    
    /**
     * Only not default values are returned.
     */
    private ArrayList<String> getOptionList() {
        // A fresh instance supplies the defaults. Only fields that differ from it are listed.
        // Unknown int codes for alignment, similarity or Markush mode throw.
        HitColoringAndAlignmentOptions defaultOpts = 
            new HitColoringAndAlignmentOptions();
        ArrayList<String> list = new ArrayList<String>();
        if (this.alignmentMode != defaultOpts.alignmentMode) {
            switch (this.alignmentMode) {
                case ALIGNMENT_OFF:
                    list.add(HitColoringAndAlignmentOptions.ALIGN_NAME + ":o");
                    break;
                case ALIGNMENT_ROTATE:
                    list.add(HitColoringAndAlignmentOptions.ALIGN_NAME + ":r");
                    break;
                case ALIGNMENT_PARTIAL_CLEAN:
                    list.add(HitColoringAndAlignmentOptions.ALIGN_NAME + ":p");
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unknown alignment value:" + this.alignmentMode);
            }
        }
        if (this.coloring != defaultOpts.coloring) {
            list.add(HitColoringAndAlignmentOptions.COLORING_NAME + ":" 
                    + getBooleanInString(this.coloring));
        }
        // Colours are compared by reference. A distinct Color instance equal to the default is
        // still written out.
        if (this.hitColor != defaultOpts.hitColor) {
            list.add(HitColoringAndAlignmentOptions.HIT_COLOR_NAME + ":" 
                    + ColorPrinter.toString(this.hitColor));
        }
        if (this.hitHomologyColor != defaultOpts.hitHomologyColor) {
            list.add(HitColoringAndAlignmentOptions.HIT_HOMOLOGY_COLOR_NAME + ":" 
                    + ColorPrinter.toString(this.hitHomologyColor));
        }
        if (this.nonHitColor != defaultOpts.nonHitColor) {
            list.add(HitColoringAndAlignmentOptions.NON_HIT_COLOR_NAME + ":" 
                    + ColorPrinter.toString(this.nonHitColor));
        }
        if (this.nonHitColor3D != defaultOpts.nonHitColor3D) {
            list.add(HitColoringAndAlignmentOptions.NON_HIT_COLOR3D_NAME + ":" 
                    + ColorPrinter.toString(this.nonHitColor3D));
        }
        if (this.displayLabelsAndBoxes != defaultOpts.displayLabelsAndBoxes) {
            list.add(HitColoringAndAlignmentOptions.DISPLAY_LABELS_AND_BOXES_NAME + ":" 
                    + getBooleanInString(this.displayLabelsAndBoxes));
        }
        if (this.queryDisplay != defaultOpts.queryDisplay) {
            list.add(HitColoringAndAlignmentOptions.QUERY_DISPLAY_NAME + ":" 
                    + getBooleanInString(this.queryDisplay));
        }
        if (this.similarityScoreDisplay != defaultOpts.similarityScoreDisplay) {
            switch (this.similarityScoreDisplay) {
                case SIMILARITY_OFF:
                    list.add(HitColoringAndAlignmentOptions.SIMILARITY_NAME + ":o");
                    break;
                case DISSIMILARITY:
                    list.add(HitColoringAndAlignmentOptions.SIMILARITY_NAME + ":d");
                    break;
                case SIMILARITY:
                    list.add(HitColoringAndAlignmentOptions.SIMILARITY_NAME + ":s");
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unknown similarity score display value:" + 
                            this.similarityScoreDisplay);
            }
        }
        if (this.markushDisplayMode != defaultOpts.markushDisplayMode) {
            switch (this.markushDisplayMode) {
                case ORIGINAL_MARKUSH:
                    list.add(HitColoringAndAlignmentOptions.MARKUSH_DISPLAY_MODE_NAME + ":o");
                    break;
                case MARKUSH_REDUCTION:
                    list.add(HitColoringAndAlignmentOptions.MARKUSH_DISPLAY_MODE_NAME + ":r");
                    break;
                case MARKUSH_REDUCTION_HGEXPANSION:
                    list.add(HitColoringAndAlignmentOptions.MARKUSH_DISPLAY_MODE_NAME + ":rhg");
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unknown markush display mode value:" + 
                            this.markushDisplayMode);
            }
        }
        if (this.removeUnusedDefinitions != defaultOpts.removeUnusedDefinitions) {
            list.add(HitColoringAndAlignmentOptions.REMOVE_UNUSED_DEF_NAME + ":"
                    + getBooleanInString(this.removeUnusedDefinitions));
        }
        // enumerateMarkush is not written out
        
        return list;
    }
    
    /**
     * Booleans are written as "y" or "n".
     */
    private String getBooleanInString(boolean bool) {
        return bool ? "y" : "n";
    }

    /**
     * If the given option is present in the optionssetString, but does not
     * have it's value specified, it appends the default value (after the
     * optionSeparator) and returns the new option string.
     *
     */
    private static String addOptionalValueString(String option,
            String optionSeparator, 
            String defaultInterpretation,
            String hitColorAndAlignOptionList) {
        String ret = hitColorAndAlignOptionList;
        if (hitColorAndAlignOptionList.contains(option)) {
            
            if (!hitColorAndAlignOptionList.contains(option + optionSeparator)) {
            
                ret = ret.replace(option, option + optionSeparator +
                    defaultInterpretation);
            }
        }
        return ret;
    }
    
    /**
     * Gets and parses the given coloring type value from the given options.
     * If not present returns the deafult value.
     * @param jcOptions CxOptions of which the options should be set.
     *     Must not be null.
     * @param coloringType On which getString the color should be requested.
     *     If not found, returns the given defaults (also null is accepted).
     * @return Parsed Color object or the default value.
     */
    private static Color parseColor(CxOptions jcOptions,
                                    String coloringType,
                                    Color dfltValue) {
        Color c = dfltValue;
        String cstr = jcOptions.getStringValue(coloringType);
        if (cstr != null) {
            c = ColorParser.parseColor(cstr);
        }
        return c;
    }

    @Override
    public Object clone() {
        // Every field is copied, including enumerateMarkush. The Color objects are shared, which
        // is harmless because java.awt.Color is immutable.
        HitColoringAndAlignmentOptions clone =
            new HitColoringAndAlignmentOptions();
        
        clone.alignmentMode = this.alignmentMode;
        clone.coloring = this.coloring;
        clone.enumerateMarkush = this.enumerateMarkush;
        clone.hitColor = this.hitColor;
        clone.hitHomologyColor = this.hitHomologyColor;
        clone.markushDisplayMode = this.markushDisplayMode;
        clone.nonHitColor = this.nonHitColor;
        clone.nonHitColor3D = this.nonHitColor3D;
        clone.similarityScoreDisplay = this.similarityScoreDisplay;
        clone.queryDisplay = this.queryDisplay;
        clone.removeUnusedDefinitions = this.removeUnusedDefinitions;
        clone.displayLabelsAndBoxes = this.displayLabelsAndBoxes;
        
        return clone;
    }

    /**
     * Gets the Markush display mode. Possible values:
     * {@link HitColoringAndAlignmentOptions#ORIGINAL_MARKUSH ORIGINAL_MARKUSH},
     * {@link HitColoringAndAlignmentOptions#MARKUSH_REDUCTION MARKUSH_REDUCTION} and
     * {@link HitColoringAndAlignmentOptions#MARKUSH_REDUCTION_HGEXPANSION MARKUSH_REDUCTION_HGEXPANSION}
     */
    public int getMarkushDisplayMode() {
        return this.markushDisplayMode;
    }

    /**
     * Sets the Markush display mode. Possible values:
     * {@link HitColoringAndAlignmentOptions#ORIGINAL_MARKUSH ORIGINAL_MARKUSH},
     * {@link HitColoringAndAlignmentOptions#MARKUSH_REDUCTION MARKUSH_REDUCTION} and
     * {@link HitColoringAndAlignmentOptions#MARKUSH_REDUCTION_HGEXPANSION MARKUSH_REDUCTION_HGEXPANSION}
     * Takes effect only if Markush structure was found as target.
     */
    public void setMarkushDisplayMode(int markushDisplayMode) {
        this.markushDisplayMode = markushDisplayMode;
    }

    /**
     * Gets the alignment mode. Possible values are:
     * {@link HitColoringAndAlignmentOptions#ALIGNMENT_OFF ALIGNMENT_OFF},
     * {@link HitColoringAndAlignmentOptions#ALIGNMENT_ROTATE ALIGNMENT_ROTATE}, and
     * {@link HitColoringAndAlignmentOptions#ALIGNMENT_PARTIAL_CLEAN ALIGNMENT_PARTIAL_CLEAN}.
     */
    public int getAlignmentMode() {
        return this.alignmentMode;
    }

    /**
     * Sets the alignment mode. Possible values are:
     * {@link HitColoringAndAlignmentOptions#ALIGNMENT_OFF ALIGNMENT_OFF},
     * {@link HitColoringAndAlignmentOptions#ALIGNMENT_ROTATE ALIGNMENT_ROTATE}, and
     * {@link HitColoringAndAlignmentOptions#ALIGNMENT_PARTIAL_CLEAN ALIGNMENT_PARTIAL_CLEAN}.
     */
    public void setAlignmentMode(int alignmentMode) {
        this.alignmentMode = alignmentMode;
    }

    /**
     * True, if the coloring of the hits is enabled, false otherwise.
     */
    public boolean isColoringEnabled() {
        return this.coloring;
    }
    /**
     * Determines if coloring of the hit Molecule is enabled or not. Default
     * value is false.
     */
    public void setColoringEnabled(boolean enabled) {
        this.coloring = enabled;
    }

    /**
     * Gets the color known as 'hit color'. Used for highlighting the atoms
     * which match to the query atoms defined by the search parameter.
     * Default value is Color.blue;
     */
    public Color getHitColor() {
        return this.hitColor;
    }

    /**
     * Sets the color known as 'hit color'. Used for highlighting the atoms
     * which match to the query atoms defined by the search parameter.
     * Default value is Color.blue;
     */
    public void setHitColor(Color hitColor) {
        this.hitColor = hitColor;
    }

    /**
     * Gets the color which should be used for no-hit atoms.
     * Default value is black.
     */
    public Color getNonHitColor() {
        return this.nonHitColor;
    }

    /**
     * Sets the color of no-hit atoms.
     * Default value is black.
     */
    public void setNonHitColor(Color nonHitColor) {
        this.nonHitColor = nonHitColor;
    }

    /**
     * Gets the color which should be used for the non-hit part
     * of the molecule if 3D coloring is used.
     * Default value is gray.
     */
    public Color getNonHitColor3D() {
        return this.nonHitColor3D;
    }

    /**
     * Sets the color which should be used for the non-hit part
     * of the molecule if 3D coloring is used.
     * Default value is gray.
     */
    public void setNonHitColor3D(Color nonHitColor3D) {
        this.nonHitColor3D = nonHitColor3D;
    }

    /**
     * Gets the similarity/dissimilarity score display mode.
     * Possible values are: {@link HitColoringAndAlignmentOptions#SIMILARITY SIMILARITY}, 
     * {@link HitColoringAndAlignmentOptions#DISSIMILARITY DISSIMILARITY}, and  
     * {@link HitColoringAndAlignmentOptions#SIMILARITY_OFF SIMILARITY_OFF}.
     */
    public int getSimilarityScoreDisplay() {
        return this.similarityScoreDisplay;
    }

    /**
     * Sets the similarity/dissimilarity score display mode.
     * Possible values are: {@link HitColoringAndAlignmentOptions#SIMILARITY SIMILARITY}, 
     * {@link HitColoringAndAlignmentOptions#DISSIMILARITY DISSIMILARITY}, and  
     * {@link HitColoringAndAlignmentOptions#SIMILARITY_OFF SIMILARITY_OFF}.
     */
    public void setSimilarityScoreDisplay(int similarityScoreDisplay) {
        this.similarityScoreDisplay = similarityScoreDisplay;
    }

}
