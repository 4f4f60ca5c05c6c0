package beldetia.marvin.io.formats.mdl;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;

/**
 * Options of the MDL export forced to the V2000 ctfile version.
 */
@Format(name = "mol")
public class MdlV2Exporter extends MdlExporter {

    /**
     * A constant option: it cannot be turned off and is listed first as "V2".
     */
    @FormatOption(name = "version", string = "V2", order = 0, description = "Writes V2000 ctfiles.")
    private final boolean version = true;

    /**
     * Builder of the options.
     * @param <T> the concrete builder type
     */
    public abstract static class Builder<T extends Builder<T>> extends MdlExporter.Builder<T> {
        /**
         * Makes chained builder calls end in an MdlV2Exporter.
         */
        @Override
        public MdlV2Exporter build() {
            return new MdlV2Exporter(this);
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

    protected MdlV2Exporter(Builder<?> builder) {
        super(builder);
    }
}
