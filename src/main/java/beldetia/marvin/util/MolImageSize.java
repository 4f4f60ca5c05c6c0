package beldetia.marvin.util;

/**
 * The size in pixels of a structure's image and the scale it is drawn at.
 */
public class MolImageSize {

    private final int width;
    private final int height;
    private final double scale;

    /**
     * Width and height are in pixels. The values are stored unchecked.
     */
    public MolImageSize(int width, int height, double scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** @return the scale in pixels per Angstrom */
    public double getScale() {
        return scale;
    }
}
