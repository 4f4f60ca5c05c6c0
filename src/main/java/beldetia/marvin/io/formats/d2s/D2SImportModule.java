/*
 * Hands out a molecule that the D2S record reader has already loaded. initMolImport takes it from
 * the record and tags it with the source name. readDocument and readMol then return it, and report
 * no data until initMolImport has run. createMol supplies an RgMolecule, because readMol casts its
 * target to that type.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class D2SImportModule extends MolImportModule {

    @Override
    public void initMolImport(MRecord mrec, String fname) {
        // The record must be a D2SRecordReader.LoadedMolRecord, or the cast fails.
        nextMolecule = ((D2SRecordReader.LoadedMolRecord)mrec).molecule;
        if (fname != null) {
            nextMolecule.setProperty("document", fname);
        }
    }

    @Override
    public void setOptions(String options) throws IllegalArgumentException {
    }

    private Molecule nextMolecule;

    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        if (nextMolecule == null) {
            return null;
        }
        MDocument res = nextMolecule.getDocument();
        // If the molecule belongs to no document, a new document is built around it.
        if (res == null) {
            res = new MDocument(nextMolecule);
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning document (name=" + nextMolecule.getName() + ")");
        }
        return res;
    }

    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        // nextMolecule is not cleared here, so each call copies the same molecule until the next
        // initMolImport.
        if(nextMolecule != null) {
            copy(nextMolecule, (RgMolecule)m);
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Returning molecule (name=" + nextMolecule.getName() + ")");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Populates a Molecule or a Reaction with the structure of the source molecule.
     * @param from source structure
     * @param to an empty Molecule or an empty Reaction
     */
    private static void copy(Molecule from, RgMolecule to) {
        if (from instanceof RxnMolecule) {
            // A reaction is wrapped as the root of an RgMolecule, so the whole-molecule clonecopy
            // below fills the target.
            RgMolecule rg = new RgMolecule();
            rg.setRoot(from);
            from = rg;
        }
        if (from instanceof RgMolecule) {
            from.clonecopy(to);
        } else {
            // A plain molecule goes into the target's root and not into the R-group wrapper.
            from.clonecopy(to.getRoot());
        }
    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

    private static final Logger logger = LoggingUtil.getLogger(D2SImportModule.class);

}
