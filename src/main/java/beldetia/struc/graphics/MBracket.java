package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * S-group bracket. A {@link #DOUBLE} bracket is a rectangle drawn as a pair of brackets on its
 * left and right edges; a {@link #SINGLE} bracket is one bracket whose points run outer end,
 * inner tip, inner tip, outer end.
 */
public class MBracket extends MRectangle {
    private static final long serialVersionUID = 1L;

    /** Bracket types. */
    public static final int ROUND = 0;
    public static final int SQUARE = 1;
    public static final int BRACES = 2;
    public static final int CHEVRONS = 3;

    /** Bracket orientations. */
    public static final int SINGLE = 4;
    public static final int DOUBLE = 5;

    /**
     * The position in this array is the type constant, so ROUND is 0 through CHEVRONS 3.
     */
    private static final String[] TYPE_NAMES = {"ROUND", "SQUARE", "BRACES", "CHEVRONS"};

    private int type = ROUND;
    /**
     * New brackets are pairs; SINGLE changes how handles move.
     */
    private int orientation = DOUBLE;

    /**
     * Creates a round bracket pair with all corners at the origin.
     */
    public MBracket() {
    }

    /**
     * Creates a round bracket pair around the rectangle of two opposite corners.
     */
    public MBracket(MPoint topLeft, MPoint bottomRight) {
        super(topLeft, bottomRight);
    }

    @Override
    public MBracket clone() {
        return (MBracket) super.clone();
    }

    /**
     * Copies the drawing properties, type and orientation to <code>b</code>.
     */
    public void copyProperties(MBracket b) {
        super.copyProperties(b);
        b.type = type;
        b.orientation = orientation;
        b.setTOption(getTOption());
    }

    /**
     * Returns the type: {@link #ROUND}, {@link #SQUARE}, {@link #BRACES} or {@link #CHEVRONS}.
     */
    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
    }

    /**
     * Returns {@link #SINGLE} or {@link #DOUBLE}.
     */
    public int getBracketOrientation() {
        return orientation;
    }

    public void setBracketOrientation(int o) {
        orientation = o;
    }

    /**
     * Sets an attribute given as text: "type" takes a type name (ROUND, SQUARE, BRACES,
     * CHEVRONS) or number, "orientation" a number. Other names are ignored.
     */
    public void setAttribute(String name, String value) {
        if ("type".equals(name)) {
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                // Type names match without regard to case or surrounding spaces, and a name is
                // tried before the number.
                if (TYPE_NAMES[i].equalsIgnoreCase(value.trim())) {
                    type = i;
                    return;
                }
            }
            // A value that is neither a name nor an integer throws NumberFormatException. Numbers
            // are not range-checked, so 7 is stored as given.
            type = Integer.parseInt(value.trim());
        } else if ("orientation".equals(name)) {
            // The orientation takes only numbers, such as 4 for SINGLE or 5 for DOUBLE, and has no
            // range check either.
            orientation = Integer.parseInt(value.trim());
        }
    }

    /**
     * A single bracket is not a rectangle: its handles move only their own point.
     */
    @Override
    void moveHandle(int i, DPoint3 q) {
        // Any orientation other than SINGLE keeps the rectangle shape through the superclass.
        if (orientation != SINGLE) {
            super.moveHandle(i, q);
        } else if (i < 4) {
            getPoint(i).setLocation(q, null);
        }
    }
}
