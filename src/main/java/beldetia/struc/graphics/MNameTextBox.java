package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.awt.Graphics2D;

/**
 * Text box showing the name of the molecule of the document. The painter places it above the
 * structure if it is auto aligned and sizes it to the name if it is auto resized; resizing it by
 * hand turns auto resizing off.
 */
public class MNameTextBox extends MTextBox {
    private static final long serialVersionUID = 1L;

    private boolean autoAlign = true;
    private boolean autoResize = true;
    /**
     * -1 matches no change counter, so a name that was never generated always counts as out of
     * date.
     */
    private long grinv = -1;
    private double preferredWidth;

    @Override
    public MNameTextBox clone() {
        // All fields of this class are primitives, so the shallow copy does not share state
        // through them.
        return (MNameTextBox) super.clone();
    }

    /**
     * Returns the change counter of the molecule when the name was generated (-1 if never).
     */
    public long getGrinv() {
        return grinv;
    }

    /**
     * Stores the change counter ({@link beldetia.struc.MoleculeGraph#getGrinvCC()}) of the
     * molecule the shown name belongs to.
     */
    public void setGrinv(long cc) {
        grinv = cc;
    }

    public boolean isAutoAlign() {
        return autoAlign;
    }

    public void setAutoAlign(boolean b) {
        autoAlign = b;
    }

    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(boolean b) {
        autoResize = b;
    }

    /**
     * Sets the corners; the box is no longer resized automatically.
     */
    @Override
    public void setPoints(MPoint[] p) {
        super.setPoints(p);
        // Cleared after the corners are set, so a box resized by hand keeps its size.
        autoResize = false;
    }

    /**
     * Sets the width the box may take at most when it is sized to the name (the width of the
     * canvas in molecule coordinates); 0 for no limit.
     */
    public void setPreferredWidth(double w) {
        preferredWidth = w;
    }

    /**
     * Returns the width the name needs in molecule coordinates, measured in the default font, but
     * no more than the preferred width if one is set.
     */
    public double calcWidth(Graphics2D g) {
        double w = calcTextWidth(g.getFontMetrics(getBaseFont().getAWTFont()));
        // Example: the name needs 12 and the preferred width is 8, giving 8. A preferred width of
        // 0 or less leaves 12.
        return preferredWidth > 0 ? Math.min(w, preferredWidth) : w;
    }
}
