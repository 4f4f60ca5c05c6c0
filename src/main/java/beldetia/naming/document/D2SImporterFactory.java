/*
 * Adapts D2S to the D2SFactory importer interface. Option-parsing failures are rethrown as
 * IOException, so callers only deal with the I/O exception the interface declares.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.D2SFactory;
import beldetia.marvin.io.formats.MoleculeImporterIface;

import java.io.IOException;
import java.io.InputStream;

public class D2SImporterFactory implements D2SFactory {
    
    @Override
    public MoleculeImporterIface createImporter(InputStream is, String options) throws IOException {
        try {
            return new D2S(is, options);
        } catch (D2SOptionParser.UnknownOptionException e) {
            // Only UnknownOptionException is wrapped here; runtime exceptions from option parsing,
            // such as a malformed number, pass through unchanged.
            throw new IOException(e);
        }
    }

    
}
