package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * Data S-group: a named value (field name, data, units, query operator) attached to atoms, to a
 * parent S-group or to the whole molecule, with the place where the data is shown.
 * <p>
 * The display position is (x, y): absolute coordinates when the placement is absolute,
 * otherwise an offset from the middle of the group's atoms.
 */
public class DataSgroup extends Sgroup {

    /** Field types. */
    public static final int FT_FORMATTED = 0;
    public static final int FT_NUMERIC = 1;
    public static final int FT_TEXT = 2;
    public static final int FT_DATE = 3;
    public static final int FT_URL = 4;

    private String fieldName;
    private int fieldType = FT_FORMATTED;
    private String data;
    private String units;
    private String queryOp;
    private String queryCode;
    private String context;
    /**
     * A space means no tag.
     */
    private char tag = ' ';
    private int displayedChars;
    private int displayedLines;
    /**
     * New groups show their data apart from the atoms.
     */
    private boolean dataDetached = true;
    private boolean absolutePlacement;
    private boolean unitDisplayed;
    private boolean visible = true;
    /**
     * These hold absolute coordinates or an offset from getObjectsMiddle(), depending on
     * absolutePlacement. Change the mode only through setAbsolutePlacement() so that the shown
     * place stays the same.
     */
    private double x;
    private double y;

    public DataSgroup(Molecule parent) {
        super(parent, ST_DATA);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        this.fieldName = s;
    }

    /** The field type ({@code FT_*}). */
    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int t) {
        this.fieldType = t;
    }

    public String getData() {
        return data;
    }

    public void setData(String s) {
        this.data = s;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String s) {
        this.units = s;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String s) {
        this.queryOp = s;
    }

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String s) {
        this.queryCode = s;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String s) {
        this.context = s;
    }

    /** The tag character of the data (' ' if none). */
    public char getTag() {
        return tag;
    }

    public void setTag(char c) {
        this.tag = c;
    }

    /** Maximum number of characters shown per line, 0 for no limit. */
    public int getDisplayedChars() {
        return displayedChars;
    }

    public void setDisplayedChars(int n) {
        this.displayedChars = n;
    }

    /** Maximum number of lines shown, 0 for no limit. */
    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(int n) {
        this.displayedLines = n;
    }

    /** Tells whether the data is shown apart from the atoms, at {@link #getAbsoluteXY()}. */
    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean b) {
        this.dataDetached = b;
    }

    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    /** Switches between absolute and relative placement, keeping the shown position. */
    public void setAbsolutePlacement(boolean b) {
        // The shown position is read before the flag changes and written back after. With the
        // middle at (2, 1) and offset (1, 1), switching to absolute stores (3, 2).
        if (b != absolutePlacement) {
            DPoint3 p = getAbsoluteXY();
            absolutePlacement = b;
            setAbsoluteXY(p);
        }
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        this.unitDisplayed = b;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean b) {
        this.visible = b;
    }

    /** The stored x coordinate (absolute or relative, see {@link #isAbsolutePlacement()}). */
    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * Stores the values as they are. Their meaning follows the current placement mode.
     */
    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** The position of the data in molecule coordinates. */
    public DPoint3 getAbsoluteXY() {
        if (absolutePlacement) {
            return new DPoint3(x, y, 0);
        }
        DPoint3 m = new DPoint3();
        getObjectsMiddle(m);
        // Relative placement: the middle plus the stored offset.
        return new DPoint3(m.x + x, m.y + y, 0);
    }

    /** Places the data at p (molecule coordinates). */
    public void setAbsoluteXY(DPoint3 p) {
        setAbsoluteXY(p.x, p.y);
    }

    public void setAbsoluteXY(double ax, double ay) {
        if (absolutePlacement) {
            x = ax;
            y = ay;
        } else {
            DPoint3 m = new DPoint3();
            getObjectsMiddle(m);
            // The inverse of getAbsoluteXY(): the offset from the current middle.
            x = ax - m.x;
            y = ay - m.y;
        }
    }

    /**
     * Sets p to the middle of the atoms the data belongs to: its own atoms, else those of the
     * parent S-group, else the whole parent molecule; (0, 0) if there are none.
     */
    public void getObjectsMiddle(DPoint3 p) {
        Sgroup g = this;
        // Walks up parent S-groups until one has atoms. g ends null if none has any.
        while (g != null && g.getAtomCount() == 0) {
            g = g.getParentSgroup();
        }
        MolAtom[] atoms = g != null ? g.getAtomArray()
                : getParentMolecule() != null ? getParentMolecule().getAtomArray() : new MolAtom[0];
        double sx = 0, sy = 0;
        for (MolAtom a : atoms) {
            sx += a.getX();
            sy += a.getY();
        }
        // Guards the division for the empty case. Atoms at (0, 0) and (2, 4) give (1, 2).
        p.x = atoms.length == 0 ? 0 : sx / atoms.length;
        p.y = atoms.length == 0 ? 0 : sy / atoms.length;
        // z is always 0, since positions here are 2D.
        p.z = 0;
    }

    /** The text shown: the data, followed by the units when they are displayed. */
    private String getShownText() {
        // Null data counts as empty text.
        String s = data == null ? "" : data;
        // Units are appended after one space only when displayed and non-empty, e.g. "5" and "mg"
        // give "5 mg".
        if (unitDisplayed && units != null && !units.isEmpty()) {
            s = s + " " + units;
        }
        return s;
    }

    /** Number of lines of the shown text. */
    public int getDataLineCount() {
        // The limit -1 keeps trailing empty lines, so "a\n" counts 2 lines. Empty text counts 1.
        return getShownText().split("\n", -1).length;
    }

    /** The i-th line of the shown text, cut to the displayed character count. */
    public String getLineOnScreen(int i) {
        String[] lines = getShownText().split("\n", -1);
        // An index past the last line gives "". A negative index still throws.
        String s = i < lines.length ? lines[i] : "";
        // The text is cut only when displayedChars is positive. With 5, "abcdefgh" shows "abcde".
        // displayedLines is not applied here.
        return displayedChars > 0 && s.length() > displayedChars ? s.substring(0, displayedChars) : s;
    }

    @Override
    public Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> atomMap) {
        DataSgroup sg = new DataSgroup(m);
        // The base S-group state is copied first, and the fields of this class follow.
        copyPropertiesTo(sg, atomMap);
        sg.fieldName = fieldName;
        sg.fieldType = fieldType;
        sg.data = data;
        sg.units = units;
        sg.queryOp = queryOp;
        sg.queryCode = queryCode;
        sg.context = context;
        sg.tag = tag;
        sg.displayedChars = displayedChars;
        sg.displayedLines = displayedLines;
        sg.dataDetached = dataDetached;
        sg.absolutePlacement = absolutePlacement;
        sg.unitDisplayed = unitDisplayed;
        sg.visible = visible;
        sg.x = x;
        // The stored values are copied as they are, so a relative offset stays relative to the new
        // group's atoms.
        sg.y = y;
        return sg;
    }
}
