package beldetia.marvin.common.swing.modules.image.io.export;

/**
 * Keeps the aspect ratio of the image: a new width sets the height in proportion and the other way round.
 */
public class ImageExportDataProportionalHandler extends ImageExportDataHandler {

    private final double ratio;

    public ImageExportDataProportionalHandler(ImageExportData data) {
        super(data);
        // Height per width, fixed at construction, e.g. 400×300 gives 0.75, and a width of 800
        // then sets height 600. With no positive size the ratio is 1.
        ratio = data.getWidth() > 0 && data.getHeight() > 0 ? (double) data.getHeight() / data.getWidth() : 1;
    }

    @Override
    protected void widthChanged(int w) {
        // Non-positive values are ignored. The derived side is at least 1.
        if (w != data.getWidth() && w > 0) {
            data.setWidth(w);
            data.setHeight(Math.max(1, (int) Math.round(w * ratio)));
        }
    }

    @Override
    protected void heightChanged(int h) {
        if (h != data.getHeight() && h > 0) {
            data.setHeight(h);
            data.setWidth(Math.max(1, (int) Math.round(h / ratio)));
        }
    }
}
