package beldetia.marvin.io.formats.cml;

import beldetia.formats.Format;

/**
 * Molecule exporter for the CML format.
 */
@Format(name = "cml")
public final class CmlExporter extends CmlMrvCommonExportOptions {

    public CmlExporter() {
        // The no-argument form uses a fresh builder, so every option has its default, e.g.
        // prettyPrint off.
        this(builder());
    }

    private CmlExporter(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Builder of {@link CmlExporter}. */
    public static final class Builder extends AbstractCommonBuilder<Builder> {
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public CmlExporter build() {
            // The exporter copies the builder's flags once, when it is built.
            return new CmlExporter(this);
        }
    }
}
