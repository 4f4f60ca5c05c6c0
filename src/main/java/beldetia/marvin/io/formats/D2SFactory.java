package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates the importers that extract structures from documents (document to structure), so the
 * formats framework can use them without depending on their implementation.
 */
public interface D2SFactory {

    /**
     * @param is the document
     * @param options the extraction options, or null
     */
    MoleculeImporterIface createImporter(InputStream is, String options) throws IOException;
}
