package beldetia.marvin.io.formats.mdl;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;

/**
 * Options of the MDL export forced to the V3000 ctfile version.
 */
@Format(name = "mol")
public class MdlV3Exporter extends MdlExporter {

    /**
     * A constant option: it cannot be turned off and is listed first as "V3".
     */
    @FormatOption(name = "version", string = "V3", order = 0, description = "Writes V3000 ctfiles.")
    private final boolean version = true;

    /**
     * Builder of the options.
     * @param <T> the concrete builder type
     */
    public abstract static class Builder<T extends Builder<T>> extends MdlExporter.Builder<T> {
        /**
         * Makes chained builder calls end in an MdlV3Exporter.
         */
        @Override
        public MdlV3Exporter build() {
            return new MdlV3Exporter(this);
        }
    }

    /**
     * Closes the recursive generic bound, so self() returns this concrete builder.
     */
    private static class SelfBuilder extends Builder<SelfBuilder> {
        @Override
        public SelfBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new SelfBuilder();
    }

    protected MdlV3Exporter(Builder<?> builder) {
        super(builder);
    }
}
