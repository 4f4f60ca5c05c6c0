package beldetia.marvin.io.formats.pdb;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

/**
 * Typed options of the PDB export; {@link #toString()} gives the format string.
 */
@Format(name = "pdb")
public class PdbExporter extends GeneralExportOptions implements TextExporter<Molecule> {

    /**
     * The string must match the option PdbExport.parseOption reads.
     */
    @FormatOption(name = "noConect", description = "Omit the CONECT records.", string = "-c", order = 1)
    private final boolean noConect;

    /**
     * The string must match the option PdbExport.parseOption reads.
     */
    @FormatOption(name = "noHeader", description = "Omit the HEADER and COMPND records.", string = "-h", order = 2)
    private final boolean noHeader;

    /**
     * The flags are copied, so later builder calls do not change this exporter.
     */
    protected PdbExporter(Builder<?> b) {
        super(b);
        noConect = b.noConect;
        noHeader = b.noHeader;
    }

    public PdbExporter() {
        // The default builder sets no options, so everything is written.
        this(builder());
    }

    public static Builder<?> builder() {
        return new SelfBuilder();
    }

    /**
     * Builder of {@link PdbExporter}.
     * @param <T> the concrete builder type
     */
    public abstract static class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {
        private boolean noConect;
        private boolean noHeader;

        /** Writes no CONECT records. */
        public T omitConect() {
            // Setting is one-way; a builder cannot turn it back on.
            noConect = true;
            return self();
        }

        /** Writes no HEADER and COMPND records. */
        public T omitHeader() {
            // Setting is one-way; a builder cannot turn it back on.
            noHeader = true;
            return self();
        }

        @Override
        public PdbExporter build() {
            return new PdbExporter(this);
        }
    }

    /**
     * Closes the builder's self-type, so self() returns this builder.
     */
    private static final class SelfBuilder extends Builder<SelfBuilder> {
        @Override
        public SelfBuilder self() {
            return this;
        }
    }
}
