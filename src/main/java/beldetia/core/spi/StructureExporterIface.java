package beldetia.core.spi;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Service that writes documents and molecules in a file format, loaded as a module by the
 * structure classes.
 */
public interface StructureExporterIface {

    /** @return the document in the format, as the object the format's exporter makes */
    Object exportToObject(MDocument document, String format) throws IOException;

    /** @return the document in the format, with the given export flags */
    String convertToString(MDocument document, String format, int flags) throws IOException;

    /**
     * The document and molecule methods below mirror each other: text, bytes or the exporter's own
     * object.
     */
    String exportToFormat(MDocument document, String format) throws IOException;

    byte[] exportToBinFormat(MDocument document, String format) throws IOException;

    /**
     * Same outputs as the document methods, for a single molecule.
     */
    String exportToFormat(Molecule molecule, String format) throws IOException;

    byte[] exportToBinFormat(Molecule molecule, String format) throws IOException;

    Object exportToObject(Molecule molecule, String format) throws IOException;
}
