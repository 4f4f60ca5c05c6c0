/*
 * Registers a binary exporter under the format name "skc" that writes molecules through a
 * MoleculeWriter. Its options come from the general export options base, which a self-typed
 * builder fills in. The no-argument constructor uses a default builder, and createWriter gives the
 * writer the target stream and the exporter's string form.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.BinaryExporter;
import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MoleculeWriter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

@Format(name = "skc")
public class SkcExporter
        extends GeneralExportOptions
        implements BinaryExporter<Molecule>
{
    @Override
    public CloseableWriter<Molecule> createWriter(OutputStream stream) throws IOException
    {
        return new MoleculeWriter(stream, this.toString());
    }

    /**
     * T is the concrete builder type, so inherited builder methods can return it through self().
     */
    public static abstract class Builder<T extends Builder<T>>
            extends GeneralExportOptions.Builder<T>
    {
        @Override
        public SkcExporter build()
        {
            return new SkcExporter(this);
        }
    }

    static class SkcBuilder
            extends Builder<SkcBuilder>
    {
        @Override
        public SkcBuilder self()
        {
            return this;
        }
    }

    public static Builder<?> builder()
    {
        return new SkcBuilder();
    }

    protected SkcExporter(Builder<?> builder)
    {
        super(builder);
    }
    public SkcExporter()
    {
        this(builder());
    }
}
