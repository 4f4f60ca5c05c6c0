package beldetia.marvin.sketch.swing.modules.analysisbox;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * One row of the analysis box editor: whether the term is calculated (the check box carries the
 * term's title), whether its name is shown, and the number of decimals (no field for a term
 * without precision).
 */
public class TermRow {

    private final JCheckBox calculate;
    private final JCheckBox showName;
    private final JTextField precision;

    /**
     * @param on whether the term is calculated
     * @param title the term's title
     * @param nameShown whether the title is shown in the box
     * @param precision the number of decimals, -1 for a term without precision
     */
    public TermRow(boolean on, String title, boolean nameShown, int precision) {
        calculate = new JCheckBox(title, on);
        // No text here, because the title is on the calculate check box of the same row.
        showName = new JCheckBox("", nameShown);
        // Three columns wide. Any negative precision gives an empty, disabled field.
        this.precision = new JTextField(precision >= 0 ? Integer.toString(precision) : "", 3);
        this.precision.setEnabled(precision >= 0);
    }

    public JCheckBox getCalculateCheckBox() {
        return calculate;
    }

    public JCheckBox getShowNameCheckBox() {
        return showName;
    }

    public JTextField getPrecisionField() {
        return precision;
    }
}
