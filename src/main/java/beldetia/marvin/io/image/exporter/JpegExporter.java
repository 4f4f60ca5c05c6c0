/*
 * Holds the JPEG export settings, a quality and a no-source flag, which are set on a generic
 * builder and copied into the exporter when it is constructed. Callers get a builder from
 * builder(), chain setters and call build(). The no-argument constructor builds from an untouched
 * builder, so both settings start unset.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.marvin.io.image.ImageExporter;

@Format(name = "jpeg", separator = ",")
public class JpegExporter extends ImageExporter {

    @FormatOption(name ="quality", description = "Quality (0-100). Default: 90", string = "Q%s", order = 1)
    private String quality;

    @FormatOption(name = "No source", description = "Omits saving of molecule source into image as comment.", string = "nosource", order = 2)
    private boolean noSource;

    
    public static abstract class Builder<T extends Builder<T>> extends ImageExporter.Builder<T> {
        /**
         * Kept as text, where null means no quality was chosen; getQuality reads null as 90.
         */
        private String quality;
        private boolean noSource;

        public T setQuality(int quality) {
            // No range check is made here, so setQuality(75) simply stores "75".
            this.quality = Integer.valueOf(quality).toString();
            return self();
        }

        public T setNoSource() {
            this.noSource = true;
            return self();
        }

        @Override
        public JpegExporter build() {
            return new JpegExporter(this);
        }
    }

    private static class JpegBuilder extends Builder<JpegBuilder> {
        @Override
        public JpegBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new JpegBuilder();
    }

    protected JpegExporter(Builder<?> builder) {
        super(builder);
        this.quality = builder.quality;
        this.noSource = builder.noSource;
    }

    public JpegExporter() {
        this(builder());
    }

    public int getQuality() {
        // An unset quality yields 90, and a set one is parsed back, so setQuality(75) gives 75.
        return quality == null ? 90 : Integer.valueOf(quality);
    }

    public boolean isNoSource() {
        return noSource;
    }
    
}
