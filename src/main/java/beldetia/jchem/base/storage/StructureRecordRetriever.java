/*
 * Declares a single method that returns a closeable iterator of StructureRecord objects for the
 * ids in an IntVector, given a field name list, an IdAcceptor and a dbCache flag.
 */
package beldetia.jchem.base.storage;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;

import java.util.List;

/**
 * Implementors can retrieve records according to an IntVector.
 */
public interface StructureRecordRetriever {
    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            IntVector idList, List<String> fieldNameList, IdAcceptor acceptor, boolean dbCache)
            throws PersistenceException;
}
