/*
 * Holds the PNG export settings, a bits-per-pixel choice and a no-source flag, which are set on a
 * generic builder and copied into the exporter when it is constructed. BitPixelValues pairs each
 * named colour depth with the digit text its toString returns: 1, 2, 4, 8, 24 or 32. No default
 * depth is filled in here, so an exporter built without setBitPixelValue returns null from
 * getBitPixelValue.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.marvin.io.image.ImageExporter;

@Format(name = "png", separator = ",")
public class PngExporter extends ImageExporter {

    public enum BitPixelValues {
        BlackWhite("1"),
        BlackWhiteGray("2"),
        BaseColor16("4"),
        BaseColor256("8"),
        RGBColors("24"),
        RGBColorsWithAlphaChannel("32");
        
        /**
         * The depth is stored as text, so RGBColors.toString() gives "24" rather than the
         * constant's name.
         */
        private String value;
        
        BitPixelValues(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }        
    }

    //---------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------
    
    @FormatOption(name = "bitPixelValue", description = "Set the bit/pixel value", string = "b%s", order = 1)
    private BitPixelValues bitPixelValue;

    @FormatOption(name = "No source", description = "Omits saving of molecule source into image as comment.", string = "nosource", order = 2)
    private boolean noSource;
    
    
    //---------------------------------------------------------------------
    // Builder
    //---------------------------------------------------------------------
    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {
        private boolean noSource;
        /**
         * Stays null unless setBitPixelValue is called with a value.
         */
        private BitPixelValues bitPixelValue;

        public T setBitPixelValue(BitPixelValues bitPixelValue) {
            this.bitPixelValue = bitPixelValue;
            return self();
        }

        public T setNoSource() {
            this.noSource = true;
            return self();
        }

        public PngExporter build() {
            return new PngExporter(this);
        }
    }
    
    /**
     * Fixes the self type so that chained setters return PngBuilder.
     */
    private static class PngBuilder extends Builder<PngBuilder> {

        @Override
        public PngBuilder self() {
            return this;
        }
    }
    
    public static Builder<?> builder() {
        return new PngBuilder();
    }
        
    /**
     * Copies both settings by value, so later changes to the builder do not reach this exporter.
     */
    protected PngExporter(Builder<?> builder) {
        super(builder);
        noSource = builder.noSource;
        bitPixelValue = builder.bitPixelValue;
    }
    
    public PngExporter() {
        this(builder());
    }

    /*
     * --------------------------------------------------------------------- *
     * Getters
     * --------------------------------------------------------------------- *
     */

    public BitPixelValues getBitPixelValue() {
        return this.bitPixelValue;
    }
    
    public boolean isNoSource() {
        return noSource;
    }
}
