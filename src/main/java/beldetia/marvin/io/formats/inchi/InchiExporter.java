package beldetia.marvin.io.formats.inchi;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

/**
 * Typed options of the InChI export; {@link #toString()} gives the format string.
 */
@Format(name = "inchi", separator = ",")
public class InchiExporter extends GeneralExportOptions implements TextExporter<Molecule> {

    @FormatOption(name = "auxNone", description = "Omit the AuxInfo line.", string = "AuxNone", order = 1)
    private final boolean auxNone;

    @FormatOption(name = "key", description = "Write the InChIKey too.", string = "key", order = 2)
    private final boolean key;

    @FormatOption(name = "forceAbsoluteStereo", description = "Force absolute stereo.", string = "SAbs", order = 3)
    private final boolean forceAbsoluteStereo;

    @FormatOption(name = "forceRelativeStereo", description = "Force relative stereo.", string = "SRel", order = 4)
    private final boolean forceRelativeStereo;

    /**
     * The option name, the builder setter disableHPerception, the field fixedH and the token
     * FixedH all refer to this one switch.
     */
    @FormatOption(name = "disableHPerception", description = "Fixed H layer (mobile H perception off).", string = "FixedH", order = 5)
    private final boolean fixedH;

    @FormatOption(name = "hideWarnings", description = "Do not display warnings.", string = "Woff", order = 6)
    private final boolean hideWarnings;

    /**
     * The builder's values are copied, so later builder calls do not change an exporter that has
     * already been built.
     */
    protected InchiExporter(Builder<?> b) {
        super(b);
        auxNone = b.auxNone;
        key = b.key;
        forceAbsoluteStereo = b.forceAbsoluteStereo;
        forceRelativeStereo = b.forceRelativeStereo;
        fixedH = b.fixedH;
        hideWarnings = b.hideWarnings;
    }

    /**
     * Every option is off.
     */
    public InchiExporter() {
        this(builder());
    }

    public static Builder<?> builder() {
        return new SelfBuilder();
    }

    /**
     * Builder of {@link InchiExporter}; each setter switches its option on.
     * @param <T> the concrete builder type
     */
    public abstract static class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {
        /**
         * All options default to false, and no setter switches one off again.
         */
        private boolean auxNone;
        private boolean key;
        private boolean forceAbsoluteStereo;
        private boolean forceRelativeStereo;
        private boolean fixedH;
        private boolean hideWarnings;

        public T auxNone() {
            auxNone = true;
            return self();
        }

        public T key() {
            key = true;
            return self();
        }

        public T forceAbsoluteStereo() {
            forceAbsoluteStereo = true;
            return self();
        }

        public T forceRelativeStereo() {
            forceRelativeStereo = true;
            return self();
        }

        public T disableHPerception() {
            fixedH = true;
            return self();
        }

        public T hideWarnings() {
            hideWarnings = true;
            return self();
        }

        @Override
        public InchiExporter build() {
            return new InchiExporter(this);
        }
    }

    /**
     * This is the concrete builder returned by builder().
     */
    private static final class SelfBuilder extends Builder<SelfBuilder> {
        @Override
        public SelfBuilder self() {
            return this;
        }
    }
}
