package beldetia.marvin.io.formats.smiles;

import beldetia.formats.Format;

/**
 * Options of the cxsmiles export, the same as those of the SMILES export; {@link #toString()} gives the
 * format string.
 */
@Format(name = "cxsmiles")
public class CxsmilesExporter extends SmilesExporter {

    /**
     * Builder of the options.
     * @param <T> the concrete builder type
     */
    public abstract static class Builder<T extends Builder<T>> extends SmilesExporter.Builder<T> {
        @Override
        public CxsmilesExporter build() {
            // Overridden so that this builder gives a CxsmilesExporter instead of a plain
            // SmilesExporter.
            return new CxsmilesExporter(this);
        }
    }

    /**
     * Closes the recursive builder type, so that builder() can return a concrete instance whose
     * chained calls keep the CxsmilesExporter builder type.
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

    protected CxsmilesExporter(Builder<?> builder) {
        super(builder);
    }
}
