package beldetia.marvin.io.formats.inchi.importservices;

import beldetia.marvin.io.formats.inchi.InchiImportData;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * A way of turning an InChI into a molecule (in this process through JNI, or in a subprocess).
 */
public interface IInchiImportService {

    /**
     * Reads the molecule of the InChI.
     * @throws InchiServiceException if the service itself failed (and should not be used again)
     * @throws IOException if the InChI cannot be read
     */
    Molecule readMol(InchiImportData importData) throws IOException, InchiServiceException;
}
