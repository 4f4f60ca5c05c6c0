package beldetia.marvin.io.formats.cml;

import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

/**
 * Export options shared by the MRV and CML exporters; the subclass's {@code @Format} names the
 * format.
 */
public abstract class CmlMrvCommonExportOptions extends GeneralExportOptions implements TextExporter<Molecule> {

    /**
     * The option letter "P" matches the one MrvExport.parseOption() takes.
     */
    @FormatOption(name = "prettyPrint", description = "One XML element a line", string = "P", order = 0)
    private final boolean prettyPrint;

    protected CmlMrvCommonExportOptions(AbstractCommonBuilder<?> builder) {
        super(builder);
        // Copied at construction; later changes to the builder do not affect this exporter.
        this.prettyPrint = builder.prettyPrint;
    }

    public boolean isPrettyPrint() {
        return prettyPrint;
    }
}
