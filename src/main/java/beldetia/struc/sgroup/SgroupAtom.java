package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;

/**
 * The pseudo atom that stands for a contracted superatom S-group: it is shown with the group's
 * label (e.g. "COOH", or "HOOC" when the bond comes from the right) and carries the crossing
 * bonds of the group while it is contracted.
 */
public class SgroupAtom extends MolAtom {

    private static final long serialVersionUID = 1L;

    /** Atomic number used for S-group atoms. */
    public static final int SGROUP_ATNO = 135;

    private SuperatomSgroup sgroup;

    public SgroupAtom(SuperatomSgroup sgroup) {
        super(SGROUP_ATNO);
        this.sgroup = sgroup;
    }

    /** The S-group this atom stands for. */
    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

    /**
     * This is package-private so that group copying in this package can point an atom at a new
     * group.
     */
    void setSgroup(SuperatomSgroup sg) {
        this.sgroup = sg;
    }

    /** The label of the group as written from left to right, e.g. "COOH". */
    @Override
    public String getSymbol() {
        return getRightName();
    }

    /** The label for a bond coming from the left, e.g. "COOH". */
    @Override
    public String getRightName() {
        String s = sgroup.getSubscript();
        // Only the text before the first '|' is used. For example, "COOH|x" gives "COOH", and a
        // label without '|' is used whole.
        int bar = s.indexOf('|');
        return bar >= 0 ? s.substring(0, bar) : s;
    }

    /**
     * The label for a bond coming from the right: the element groups of the label in reverse
     * order, e.g. "HOOC" for "COOH" and "H3C" for "CH3".
     */
    @Override
    public String getLeftName() {
        return reverseLabel(getRightName());
    }

    /**
     * Reverses a formula-like label group by group; a group is an upper case letter with the
     * lower case letters and digits after it. Text in parentheses is kept as one group.
     */
    static String reverseLabel(String label) {
        // For example, "CH3" splits into "C" and "H3" and gives "H3C". "C(O)OH" splits into "C",
        // "(O)", "O" and "H" and gives "HO(O)C".
        List<String> parts = new ArrayList<String>();
        int i = 0;
        while (i < label.length()) {
            int j = i + 1;
            if (label.charAt(i) == '(') {
                int depth = 1;
                // An unclosed parenthesis takes the rest of the label as one group.
                while (j < label.length() && depth > 0) {
                    char c = label.charAt(j++);
                    depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                }
            }
            // Digits after a closing parenthesis stay with it, so "(CH2)3" is one group. Leading
            // lower case letters also stay together.
            while (j < label.length() && (Character.isLowerCase(label.charAt(j))
                    || Character.isDigit(label.charAt(j)))) {
                j++;
            }
            parts.add(label.substring(i, j));
            i = j;
        }
        StringBuilder sb = new StringBuilder();
        for (int k = parts.size() - 1; k >= 0; k--) {
            sb.append(parts.get(k));
        }
        return sb.toString();
    }

    @Override
    public SgroupAtom clone() {
        // Only the group reference and the coordinates carry over; bonds are not copied.
        SgroupAtom a = new SgroupAtom(sgroup);
        a.setXYZ(getX(), getY(), getZ());
        return a;
    }

    @Override
    public String toString() {
        return getSymbol();
    }
}
