/*
 * Registers the peptide export as a format named "peptide", with one option that chooses
 * one-letter or three-letter codes. Instances come from a self-typed builder whose default is
 * one-letter. Both export methods pass the molecule to the format machinery together with the
 * string form of this options object. The enum's strings "1" and "3" are the option characters
 * that PeptideExport.parseOption accepts.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

@Format(name = "peptide")
public class PeptideExporter extends GeneralExportOptions implements TextExporter<Molecule> {

    @FormatOption(name = "Peptide format", description = "One or three letter peptide format.", string = "%s", order = 1)
    public PeptideFormat peptideFormat;

    @Override
    public String exportToString(Molecule molecule) throws IOException {
        // toString is not overridden here, so the inherited one supplies the format string that
        // carries the chosen options.
        return MolExporter.exportToFormat(molecule, toString());
    }

    @Override
    public CloseableWriter<Molecule> createWriter(Writer writer) throws IOException {
        return new MoleculeWriter(writer, toString());
    }

    public enum PeptideFormat {
        /**
         * Each constant's toString gives its option character.
         */
        ONE_LETTER("1"), THREE_LETTER("3");

        private String string;

        PeptideFormat(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    /**
     * General builder class for {@code PeptideExporter}.
     *
     * @param <T> A concrete builder implementation extending this class.
     */
    public static abstract class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {

        /**
         * One-letter output unless format is called.
         */
        private PeptideFormat peptideFormat = PeptideFormat.ONE_LETTER;

        /**
         * Sets the peptide format.
         *
         * @param format The peptide format.
         *
         * @return The builder object.
         */
        public T format(PeptideFormat format) {
            this.peptideFormat = format;
            return self();
        }

        @Override
        public PeptideExporter build() {
            return new PeptideExporter(this);
        }
    }

    /**
     * Concrete builder that closes the self type, so format returns this builder.
     */
    private static class PeptideBuilder extends Builder<PeptideBuilder> {

        @Override
        public PeptideBuilder self() {
            return this;
        }
    }

    /**
     * Returns a builder object to construct {@code PeptideExporter} objects.
     *
     * @return A builder object.
     */
    public static Builder<?> builder() {
        return new PeptideBuilder();
    }

    protected PeptideExporter(Builder<?> builder) {
        super(builder);

        // Copies the chosen format from the builder into the public option field.
        this.peptideFormat = builder.peptideFormat;
    }

    public PeptideExporter() {
        // Equivalent to building with all builder defaults, so the format is one-letter.
        this(builder());
    }

    public PeptideFormat getPeptideFormat() {
        return peptideFormat;
    }
}
