/*
 * Imports a molecule from InChI data by trying each registered service in list order and returning
 * the first result. If no service succeeds, or none is left, it falls back to a new
 * JniInchiImport. The service list is static and shared by every caller. A service that throws
 * InchiServiceException is removed for the rest of the run, so later imports skip it.
 */
package beldetia.marvin.io.formats.inchi.importservices;

import beldetia.marvin.io.formats.inchi.InchiImportData;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class InchiImportServices {

    private final static Logger logger = Logger.getLogger(InchiImportServices.class.getName());

    private static final List<? extends IInchiImportService> services;

    static {
        // A mutable list is needed here because importMol removes failing services through its
        // iterator.
        services = Lists.newArrayList(NewProcessInchiImport.getInstance());
    }

    public static Molecule importMol(InchiImportData importData) throws IOException {
        if (!services.isEmpty()) {
            Iterator<? extends IInchiImportService> iterator = services.iterator();
            while (iterator.hasNext()) {
                IInchiImportService service = iterator.next();
                // Only InchiServiceException leads to removal and a further try; an IOException
                // from a service propagates at once without the JNI fallback.
                try {
                    Molecule molecule = service.readMol(importData);
                    logger.finer(String.format("Successful inchi import with service: %s", service.getClass()));
                    return molecule;
                } catch (InchiServiceException e) {
                    logger.warning(String.format("Inchi importer service %s failed. (Removing it from selectable solutions).", service.getClass()));
                    // removing faulty service
                    iterator.remove();
                }
            }
        }
        logger.finer("Importing with direct JNI inchi");
        return new JniInchiImport().readMol(importData);
    }
}
