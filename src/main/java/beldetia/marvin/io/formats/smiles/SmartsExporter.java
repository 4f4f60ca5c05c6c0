package beldetia.marvin.io.formats.smiles;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

/**
 * Options of the smarts export; {@link #toString()} gives the format string.
 */
@Format(name = "smarts")
public class SmartsExporter extends GeneralExportOptions implements TextExporter<Molecule> {

    @FormatOption(name = "aromatize", string = "a", order = 1,
        description = "Aromatizes the molecule before writing it.")
    private final boolean aromatize;

    @FormatOption(name = "dearomatize", string = "-a", order = 2,
        description = "Dearomatizes (kekulizes) the molecule before writing it.")
    private final boolean dearomatize;

    @FormatOption(name = "noStereo", string = "0", order = 3,
        description = "Omits the stereo information.")
    private final boolean noStereo;

    /**
     * Builder of the options.
     * @param <T> the concrete builder type
     */
    public abstract static class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {
        private boolean aromatize;
        private boolean dearomatize;
        private boolean noStereo;

        /** Aromatizes the molecule before writing. */
        public T aromatize() {
            aromatize = true;
            dearomatize = false;
            return self();
        }

        /** Dearomatizes the molecule before writing. */
        public T dearomatize() {
            dearomatize = true;
            aromatize = false;
            return self();
        }

        /** Omits the stereo information. */
        public T omitStereo() {
            noStereo = true;
            return self();
        }

        @Override
        public SmartsExporter build() {
            return new SmartsExporter(this);
        }
    }

    private static class SelfBuilder extends Builder<SelfBuilder> {
        @Override
        public SelfBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new SelfBuilder();
    }

    protected SmartsExporter(Builder<?> builder) {
        super(builder);
        aromatize = builder.aromatize;
        dearomatize = builder.dearomatize;
        noStereo = builder.noStereo;
    }
}
