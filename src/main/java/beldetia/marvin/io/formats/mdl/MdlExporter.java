package beldetia.marvin.io.formats.mdl;

import beldetia.formats.CloseableWriter;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

/**
 * Exports molfile, SDfile and RDfile.
 * <p> The MdlExporter has the following arguments:
 * </p>
 * <blockquote><pre>
 * mdlfile::=&lt;format&gt;(&lt;options&gt;)
 * &lt;format&gt; = mol | sdf | rdf
 *
 * &lt;options&gt; = b0 | bVALUE | bA | omitClean0D
 *
 * </pre></blockquote>
 */
@beldetia.formats.Format(name = "mol")
public class MdlExporter extends GeneralExportOptions implements TextExporter<Molecule> {

    /**
     * Stored as text because besides numbers it may hold "A"; null means no rescaling was chosen.
     */
    @FormatOption(name = "bondLengthScale",
        string = "b%s",
        order = 1,
        description =
            "Set the C-C bond length used in the molfile."
            + " The molecule file is supposed to store coordinates in 1.54Å/XXX units."
            + " Marvin uses Å units internally, thus coordinates are rescaled by factor 1.54/XXX at import if XXX is a nonzero number."
            + " If XXX = 0, then coordinates are not rescaled (default for 3D molfiles)."
            + " If XXX = A, then coordinates are rescaled to transform the molfile's average C-C"
            + " bond length to 1.54 Å (default for 2D V2 molfiles)."
            + " Examples: \"caffeine.mol{b0}\" or \"caffeine.mol{b1.54}\" (bond lengths are in angstroms),"
            + " \"caffeine.mol{b0.825}\" (bond lengths are in ISISDraw's units),"
            + " \"caffeine-V3.mol{bA}\" (forces average bond length calculation for V3 molfile).")
    private final String bondLengthScale;

    @FormatOption(name = "omitClean0D",
        string = "omitClean0D",
        order = 2,
        description =
            "Omits the clean operation while exporting 0D molecules into ctfile format with V2 compatibility which is the default. This clean was introduced in 5.4 because the ctfile format cannot contain stereo information without coordinates.\n"
            + "Example: \"mol:omitClean0D\"")
    private final boolean omitClean0D;

    private final Format format;

    @Override
    public String exportToString(Molecule item) throws IOException {
        // The format string built by toString carries every option to the generic exporter.
        return MolExporter.exportToFormat(item, toString());
    }

    @Override
    public CloseableWriter<Molecule> createWriter(Writer writer) throws IOException {
        return new MoleculeWriter(writer, toString());
    }

    public enum Format {
        MOL("mol"),
        SDF("sdf"),
        RDF("rdf");

        private final String formatString;
        private Format(String formatString) {
            this.formatString = formatString;
        }

        @Override
        public String toString() {
            return this.formatString;
        }
    }

    /**
     * Builder to construct MdlExporter.
     *
     *
     * @param <T> Extending class
     */
    public abstract static class Builder<T extends Builder<T>>
    extends GeneralExportOptions.Builder<T> {

        private String bondLengthScale;
        private boolean omitClean0D = false;
        private Format format = Format.MOL;

        public T format(Format format) {
            this.format = format;
            return self();
        }
        /**
         * Set bond length rescaling to value XXX.
         */
        public T rescaleBondLength(double value) {
            // Double.toString gives forms such as "1.54" or "1.0E-4", and parseDouble reads both
            // back.
            bondLengthScale = Double.valueOf(value).toString();
            return self();
        }

        /**
         * Set bond length to be kept as is.
         */
        public T keepBondLength() {
            // "0" is the form that isBondLengthKeepingForced and getBondLengthRescaleValue test
            // for.
            bondLengthScale = "0";
            return self();
        }

        /**
         * Set to omit cleaning in dimension 0.
         */
        public T omitCleanIn0Dimension() {
            omitClean0D = true;
            return self();
        }

        @Override
        public MdlExporter build() {
            return new MdlExporter(this);
        }

    }

    private static class SelfBuilder extends Builder<SelfBuilder> {
        @Override
        public SelfBuilder self() {
            return this;
        }
   }

    /**
     * Creates a new MdlExporter builder.
     * <blockquote><pre>
     * MdlExporter exporter = MdlExporter.builder().keepBondLength().build();
     * </pre></blockquote>
     *
     * @return MdlExporter.Builder
     */
    public static Builder<?> builder() {
        return new SelfBuilder();
    }

    /**
     * Creates an exporter from the settings of the given builder.
     */
    protected MdlExporter(Builder<?> builder) {
        super(builder);
        bondLengthScale = builder.bondLengthScale;
        omitClean0D = builder.omitClean0D;
        format = builder.format;
    }

    /**
     * Creates a default MdlExporter.
     */
    public MdlExporter() {
        this(builder());
    }

    public Format getFormat() {
        return format;
    }

    /**
     * Returns the string representing bond length rescaling description.
     */
    public String getBondLengthRescale() {
        return bondLengthScale;
    }

    /**
     * Returns the exact value of bond length rescaling.
     *
     * @throws IllegalStateException if no exact value is set, or bond length is set to be A (calculated) or kept as is (0)
     */
    public double getBondLengthRescaleValue() throws IllegalStateException {
        if (bondLengthScale == null) {
            throw new IllegalStateException("Bond length rescaling by an exact value is not set.");
        }

        try {
            double value = Double.parseDouble(bondLengthScale);
            // A parsed 0, including "0.0", means keep as is, which is not an exact scale.
            if (value == 0) {
                throw new IllegalStateException("Bond length is set to be kept as is.");
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Bond length rescaling by an exact value is not set.", e);
        }
    }

    /**
     * Returns true if bond keeping (0) is forced in mol string at export.
     */
    public boolean isBondLengthKeepingForced() {
        return "0".equals(bondLengthScale);
    }

    /**
     * Returns true if bond length rescaling by a nonzero numeric value is given to the exporter.
     * Calculated rescaling (A) returns false.
     */
    public boolean isBondLengthRescaled() {
        if (bondLengthScale == null) {
            return false;
        }

        try {
            // "0" and "0.0" both give false; NaN gives true, since NaN != 0.
            return Double.parseDouble(bondLengthScale) != 0;
        } catch (NumberFormatException e) {}
        return false;
    }

    /**
     * Returns true if cleaning in dimension 0 is omitted.
     *
     * @return true if cleaning in dimension 0 is omitted
     */
    public boolean isCleanIn0DimensionOmitted() {
        return omitClean0D;
    }

    @Override
    public String toString() {
        // The superclass string is assumed to start with a format name of the same length; its
        // prefix is replaced. For example "mol:b0" with format SDF becomes "sdf:b0". All Format
        // names are 3 characters long.
        String formatString = format.toString();
        return formatString + super.toString().substring(formatString.length());
    }
}
