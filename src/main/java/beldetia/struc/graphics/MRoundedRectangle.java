package beldetia.struc.graphics;

/**
 * Rectangle with rounded corners. The corner arc sizes are in 1/50 units of the view: a painter
 * draws arcs of width <code>getArcWidth()*50</code> pixels.
 */
public class MRoundedRectangle extends MRectangle {
    private static final long serialVersionUID = 1L;

    /** Default arc size, 20 pixels. */
    public static final double DEFAULT_ARC = 0.4;

    private double arcWidth = DEFAULT_ARC;
    private double arcHeight = DEFAULT_ARC;

    @Override
    public MRoundedRectangle clone() {
        // The arc sizes are primitive doubles, so the copy needs no deep copying of its own.
        return (MRoundedRectangle) super.clone();
    }

    public double getArcWidth() {
        return arcWidth;
    }

    public void setArcWidth(double w) {
        arcWidth = w;
    }

    public double getArcHeight() {
        return arcHeight;
    }

    public void setArcHeight(double h) {
        arcHeight = h;
    }

    /**
     * Sets both arc sizes.
     */
    public void setCornersRadius(double w, double h) {
        // Sets both sizes in one call.
        arcWidth = w;
        arcHeight = h;
    }

    /**
     * Returns "arcWidth" or "arcHeight" as text, null for other names.
     */
    public String getAttribute(String name) {
        // Names are matched case-sensitively; a null name matches neither and gives null.
        if ("arcWidth".equals(name)) {
            return String.valueOf(arcWidth);
        }
        if ("arcHeight".equals(name)) {
            return String.valueOf(arcHeight);
        }
        return null;
    }
}
