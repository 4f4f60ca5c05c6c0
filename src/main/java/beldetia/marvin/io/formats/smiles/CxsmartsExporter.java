package beldetia.marvin.io.formats.smiles;

import beldetia.formats.Format;

/**
 * Options of the cxsmarts export, the same as those of the SMILES export; {@link #toString()} gives the
 * format string.
 */
@Format(name = "cxsmarts")
public class CxsmartsExporter extends SmilesExporter {

    /**
     * Builder of the options.
     * @param <T> the concrete builder type
     */
    public abstract static class Builder<T extends Builder<T>> extends SmilesExporter.Builder<T> {
        /**
         * Returns the cxsmarts exporter instead of a plain SmilesExporter.
         */
        @Override
        public CxsmartsExporter build() {
            return new CxsmartsExporter(this);
        }
    }

    /**
     * Concrete builder used by builder(). self() returns this so the inherited fluent setters
     * return this builder type.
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

    protected CxsmartsExporter(Builder<?> builder) {
        super(builder);
    }
}
