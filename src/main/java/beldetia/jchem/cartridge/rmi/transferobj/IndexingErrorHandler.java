package beldetia.jchem.cartridge.rmi.transferobj;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.base.search.structurerecord.StructureRecordMakerException;
import beldetia.jchem.cartridge.servlets.indexing.IndexingException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.StructureFormatException;
import beldetia.jchem.db.UpdateHandlerException;

import java.io.Serializable;

/**
 * Decides what happens with a structure that cannot be indexed: the error is raised at once,
 * or recorded and the row indexed as invalid, as the index's error handling options say. Search
 * nodes return their handler to the indexing server, which merges the deferred errors.
 */
public interface IndexingErrorHandler extends Serializable {

    /** Handles an error met while indexing the structure of the given row. */
    void handleError(String rowid, InputData structure, Throwable error)
            throws StructureFormatException, DuplicateStructureException;

    /** Records the error messages an index entry carries; returns the entry. */
    IndexEntryData handleIndexEntryDataErrors(String rowid, IndexEntryData indexEntryData)
            throws StructureFormatException, DuplicateStructureException, MolFormatException,
            UpdateHandlerException, StructureRecordMakerException;

    /** Raises the errors whose report was deferred to the end of the operation, if any. */
    void checkDeferredErrors() throws IndexingException;

    /** Takes over the deferred errors of a handler that worked on part of the rows. */
    void mergeDeferredErrors(IndexingErrorHandler subErrorHandler) throws IndexingException;

    /** The number of errors handled so far. */
    long getErrorCount();
}
