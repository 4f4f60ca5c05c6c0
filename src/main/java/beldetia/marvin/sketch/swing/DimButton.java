package beldetia.marvin.sketch.swing;

import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Status bar label that shows the cleaning dimension ("2D" or "3D"); the status bar listens to
 * its clicks and switches the dimension.
 */
public class DimButton extends JLabel {

    private static final long serialVersionUID = 1L;

    public DimButton(int dim) {
        setBorder(BorderFactory.createEtchedBorder());
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText("Cleaning dimension; click to switch between 2D and 3D");
        setDim(dim);
    }

    /** Shows the given dimension. */
    public void setDim(int dim) {
        // The text is padded with spaces inside the border, so dim 2 shows " 2D "; the number is
        // shown exactly as given.
        setText(" " + dim + "D ");
    }
}
