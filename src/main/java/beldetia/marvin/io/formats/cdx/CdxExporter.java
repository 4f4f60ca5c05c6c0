package beldetia.marvin.io.formats.cdx;

import beldetia.formats.BinaryExporter;
import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MoleculeWriter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Exporter of the CDX format.
 */
@Format(name = "cdx")
public class CdxExporter extends GeneralExportOptions implements BinaryExporter<Molecule> {

    @Override
    public CloseableWriter<Molecule> createWriter(OutputStream stream) throws IOException {
        // The writer takes the format options as the string form of this exporter.
        return new MoleculeWriter(stream, toString());
    }

    /**
     * Abstract {@link CdxExporter} implementation<br>
     *
     * Contains base properties of the {@link CdxExporter} and is extensible
     * for subclasses.
     *
     * @param <T> {@link CdxExporter} Builder type
     */
    public static abstract class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {

        /**
         * Factory method for constructing new {@link CdxExporter} instances
         *
         * @return a new {@link CdxExporter} instance
         */
        @Override
        public CdxExporter build() {
            return new CdxExporter(this);
        }
    }

    /**
     * Concrete builder whose self() returns this, so the generic builder chain resolves to
     * Builder2.
     */
    private static class Builder2 extends Builder<Builder2> {
        @Override
        public Builder2 self() {
            return this;
        }
    }

    /**
     * Creates a new {@link Builder}
     *
     * @return new {@link Builder}
     */
    public static Builder<?> builder() {
        return new Builder2();
    }

    /**
     * Creates a new {@link CdxExporter} from {@link Builder}
     *
     * @param builder {@link Builder}
     */
    protected CdxExporter(Builder<?> builder) {
        super(builder);
    }

    /**
     * Creates a new {@link CdxExporter} from empty {@link Builder}
     */
    public CdxExporter() {
        // A default exporter is built from a fresh builder with no options changed.
        this(builder());
    }
}
