/*
 * Exports molecules to the "mrv" text format. Options are set on a self-typed builder and copied
 * into the immutable exporter when it is built. The exporter's own string form is then passed as
 * the format argument to MolExporter for single strings, or to MoleculeWriter for streams.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

/**
 * Molecule exporter for MRV format.
 */

@Format(name = "mrv")
public final class MrvExporter extends CmlMrvCommonExportOptions implements TextExporter<Molecule> {
    @FormatOption(name = "saveSelection", description = "Export the selected state of atoms and graphical objects", string = "S", order = 1)
    private final boolean saveSelection;

    @Override
    public String exportToString(Molecule mol) throws IOException {
        // The string form of this instance is the format argument, so the options set on it shape
        // the output.
        return MolExporter.exportToFormat(mol, this.toString());
    }

    @Override
    public CloseableWriter<Molecule> createWriter(final Writer out) throws IOException {
        return new MoleculeWriter(out, this.toString());
    }


    public MrvExporter() {
        // A fresh builder leaves saveSelection false.
        this(builder());
    }


    protected MrvExporter(AbstractBuilder<?> builder) {
        super(builder);
        // The value is copied once into a final field, so later changes to the builder do not
        // affect this exporter.
        this.saveSelection = builder.saveSelection;
    }

    public boolean isSelectionSaved() {
        return saveSelection;
    }

    public static AbstractBuilder<?> builder() {
        return new MrvExportOptionsBuilder();
    }

    /**
     * T is the concrete builder type, so saveSelection() returns it through self() and subclass
     * builders keep their own chained methods.
     */
    public abstract static class AbstractBuilder<T extends AbstractBuilder<T>> extends AbstractCommonBuilder<T> {
        private boolean saveSelection = false;

        public T saveSelection() {
            saveSelection = true;
            return self();
        }

        @Override
        public MrvExporter build() {
            // Each call creates a new exporter from the builder's current state.
            return new MrvExporter(this);
        }
    }

    private static class MrvExportOptionsBuilder extends AbstractBuilder<MrvExportOptionsBuilder> {
        @Override
        protected MrvExportOptionsBuilder self() {
            return this;
        }
    }
}
