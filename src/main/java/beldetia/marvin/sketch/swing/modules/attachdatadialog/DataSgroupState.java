package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import beldetia.struc.sgroup.DataSgroup;

/**
 * The values of the attach data dialog: the field name and data lines of a data S-group, its
 * unit, query operator and code, context, and how its label is placed and cut (displayed
 * characters and lines, tag character, detached or absolute placement). The data commands copy
 * them onto a data S-group.
 */
public class DataSgroupState {

    /**
     * Immutable: every value is fixed in the constructor, and no text is ever null.
     */
    private final String fieldName;
    private final String data;
    private final String unitValue;
    private final boolean unitDisplayed;
    private final String queryOp;
    private final String queryCode;
    private final String contextName;
    private final char tagChar;
    private final int displayedChars;
    private final int displayedLines;
    private final boolean dataDetached;
    private final boolean absPlacement;

    /** The state shown for an existing data S-group. */
    public DataSgroupState(DataSgroup sg) {
        // The S-group's values pass through the other constructor, so null texts become empty here
        // too.
        this(sg.getFieldName(), sg.getData(), sg.getUnits(), sg.isUnitDisplayed(), sg.getQueryOp(),
                sg.getQueryCode(), sg.getContext(), sg.getTag(), sg.getDisplayedChars(), sg.getDisplayedLines(),
                sg.isDataDetached(), sg.isAbsolutePlacement());
    }

    /** A state entered in the dialog; null texts are taken as empty. */
    public DataSgroupState(String fieldName, String data, String unitValue, boolean unitDisplayed, String queryOp,
            String queryCode, String contextName, char tagChar, int displayedChars, int displayedLines,
            boolean dataDetached, boolean absPlacement) {
        this.fieldName = nonNull(fieldName);
        this.data = nonNull(data);
        this.unitValue = nonNull(unitValue);
        this.unitDisplayed = unitDisplayed;
        this.queryOp = nonNull(queryOp);
        this.queryCode = nonNull(queryCode);
        this.contextName = nonNull(contextName);
        // The tag character and the display limits are kept as given, without range checks.
        this.tagChar = tagChar;
        this.displayedChars = displayedChars;
        this.displayedLines = displayedLines;
        this.dataDetached = dataDetached;
        this.absPlacement = absPlacement;
    }

    /**
     * Turns null into the empty string so callers need no null checks.
     */
    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The data lines joined with line breaks. */
    public String getDataLinesAsString() {
        // The text is returned as stored; nothing splits or joins lines here.
        return data;
    }

    public String getUnitValue() {
        return unitValue;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public String getQueryCode() {
        return queryCode;
    }

    public String getContextName() {
        return contextName;
    }

    public char getTagChar() {
        return tagChar;
    }

    public int getDisplayedCharsLength() {
        return displayedChars;
    }

    public int getDisplayedLinesLength() {
        return displayedLines;
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    public boolean isAbsPlacement() {
        return absPlacement;
    }
}
