package beldetia.formats;

import beldetia.core.spi.StructureExporterIface;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * This class wraps the methods of {@link MolExporter} for export of MDocuments and Molecules.
 */
public class StructureExporterUtil implements StructureExporterIface {
    /**
     * This method is used to export an <code>MDocument</code> object to an object representation.
     * @param document the <code>MDocument</code> object to export.
     * @param format the destination data format.
     * @return object representation of the document.
     */
    @Override
    public Object exportToObject(MDocument document, String format)
            throws IOException {
        return MolExporter.exportToObject(document, format);
    }

    /**
     * This method is used to export an <code>MDocument</code> object
     * to a string representation.
     *
     * @param document the <code>MDocument</code> object to export.
     * @param format the destination data format.
     * @param fp export flags
     * @throws IOException
     */
    @Override
    public String convertToString(MDocument document, String format, int fp) throws IOException {
        return MolExporter.convertToString(document, format, fp);
    }

    @Override
    public String exportToFormat(MDocument document, String format)
            throws IOException {
        return MolExporter.exportToFormat(document, format);
    }

    @Override
    public byte[] exportToBinFormat(MDocument document, String format)
            throws IOException {
        return MolExporter.exportToBinFormat(document, format);
    }

    @Override
    public String exportToFormat(Molecule molecule, String format)
            throws IOException {
        return MolExporter.exportToFormat(molecule, format);
    }

    @Override
    public byte[] exportToBinFormat(Molecule molecule, String format)
            throws IOException {
        return MolExporter.exportToBinFormat(molecule, format);
    }

    @Override
    public Object exportToObject(Molecule molecule, String format)
            throws IOException {
        return MolExporter.exportToObject(molecule, format);
    }

    /**
     * Not an interface override; it gives direct access to the MolExporter variant that takes a
     * molecule array, a MIME type and an export module.
     */
    public Object exportToObject(Molecule[] mols, String mimeType, MolExportModule cv)
            throws IOException {
        return MolExporter.exportToObject(mols, mimeType, cv);
    }
}
