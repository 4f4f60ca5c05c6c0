package beldetia.marvin.io.image;

import beldetia.formats.BinaryExporter;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Typed options of the raster image formats (PNG, JPEG, BMP): the size, scale, background and the
 * common display options, written as the format string that molconvert and {@link MolExporter}
 * take, e.g. {@code png:w300,h200,#ffff00}.
 */
public abstract class ImageExporter extends GeneralExportOptions implements BinaryExporter<Molecule> {

    /** The implicit hydrogen display modes. */
    public enum ImplicitH {
        /**
         * The constant names fill the H_%s pattern of implicitH, e.g. H_hetero.
         */
        off, hetero, heteroterm, all
    }

    /**
     * The fields are boxed so that null means the option was not set. The order values -20 to -9
     * keep these options in a fixed sequence.
     */
    @FormatOption(name = "width", description = "Image width in pixels", string = "w%d", order = -20)
    private final Integer width;

    @FormatOption(name = "height", description = "Image height in pixels", string = "h%d", order = -19)
    private final Integer height;

    /**
     * Scale and dpi go in proportion: 18 is 72 dpi, so 36 is 144 dpi.
     */
    @FormatOption(name = "scale", description = "Scale (pixels per Angstrom; 18 is 72 dpi)", string = "scale%s", order = -18)
    private final Double scale;

    @FormatOption(name = "maxscale", description = "Largest scale used when fitting the size", string = "maxscale%s", order = -17)
    private final Double maxScale;

    /**
     * The value is stored without the '#', which the pattern adds. setBackground(0xffff00) gives
     * "ffff00", written as #ffff00.
     */
    @FormatOption(name = "background", description = "Background colour as RRGGBB or AARRGGBB hex", string = "#%s", order = -16)
    private final String background;

    /**
     * The flags below are written as bare words when true. Their builder setters can only switch
     * them on.
     */
    @FormatOption(name = "transbg", description = "Transparent background", string = "transbg", order = -15)
    private final boolean transparentBackground;

    @FormatOption(name = "implicitH", description = "Implicit hydrogen display", string = "H_%s", order = -14)
    private final ImplicitH implicitH;

    @FormatOption(name = "atsiz", description = "Atom label size relative to the bond length", string = "atsiz%s", order = -13)
    private final Double atomSize;

    @FormatOption(name = "amap", description = "Show atom maps", string = "amap", order = -12)
    private final boolean atomMapsVisible;

    @FormatOption(name = "anum", description = "Show atom numbers", string = "anum", order = -11)
    private final boolean atomNumbersVisible;

    @FormatOption(name = "noatsym", description = "Hide atom symbols", string = "noatsym", order = -10)
    private final boolean atomSymbolsHidden;

    @FormatOption(name = "noantialias", description = "Draw without antialiasing", string = "noantialias", order = -9)
    private final boolean antialiasingOff;

    /**
     * All copied values are immutable, so later calls on the builder do not change a built
     * exporter.
     */
    protected ImageExporter(Builder<?> builder) {
        super(builder);
        width = builder.width;
        height = builder.height;
        scale = builder.scale;
        maxScale = builder.maxScale;
        background = builder.background;
        transparentBackground = builder.transparentBackground;
        implicitH = builder.implicitH;
        atomSize = builder.atomSize;
        atomMapsVisible = builder.atomMapsVisible;
        atomNumbersVisible = builder.atomNumbersVisible;
        atomSymbolsHidden = builder.atomSymbolsHidden;
        antialiasingOff = builder.antialiasingOff;
    }

    /** @return the image file of the molecule in this format with these options */
    public byte[] exportToBytes(Molecule mol) throws IOException {
        // toString() gives the format string, e.g. png:w300,h200,#ffff00, and MolExporter parses
        // it again to pick the format and options.
        return MolExporter.exportToBinFormat(mol, toString());
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Double getScale() {
        return scale;
    }

    /**
     * Builder of image options; each format's builder extends it.
     *
     * @param <T> the concrete builder type
     */
    public abstract static class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {
        private Integer width;
        private Integer height;
        private Double scale;
        private Double maxScale;
        private String background;
        private boolean transparentBackground;
        private ImplicitH implicitH;
        private Double atomSize;
        private boolean atomMapsVisible;
        private boolean atomNumbersVisible;
        private boolean atomSymbolsHidden;
        private boolean antialiasingOff;

        public T setWidth(int width) {
            this.width = width;
            return self();
        }

        public T setHeight(int height) {
            this.height = height;
            return self();
        }

        public T setScale(double scale) {
            this.scale = scale;
            return self();
        }

        public T setMaxScale(double maxScale) {
            this.maxScale = maxScale;
            return self();
        }

        /** @param rgb the background colour as 0xRRGGBB */
        public T setBackground(int rgb) {
            // Only the low 24 bits are kept, so an alpha byte is dropped: 0x80ff0000 gives
            // "ff0000". %06x pads with zeros, so 0xff gives "0000ff".
            this.background = String.format("%06x", rgb & 0xffffff);
            return self();
        }

        public T setTransparentBackground() {
            this.transparentBackground = true;
            return self();
        }

        public T setImplicitH(ImplicitH mode) {
            this.implicitH = mode;
            return self();
        }

        public T setAtomSize(double atomSize) {
            this.atomSize = atomSize;
            return self();
        }

        public T setAtomMapsVisible() {
            this.atomMapsVisible = true;
            return self();
        }

        public T setAtomNumbersVisible() {
            this.atomNumbersVisible = true;
            return self();
        }

        public T setAtomSymbolsHidden() {
            this.atomSymbolsHidden = true;
            return self();
        }

        public T setAntialiasingOff() {
            this.antialiasingOff = true;
            return self();
        }

        /**
         * Each format's builder returns its own exporter type.
         */
        @Override
        public abstract ImageExporter build();
    }
}
