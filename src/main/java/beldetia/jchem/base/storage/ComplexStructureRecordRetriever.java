/*
 * Extends record retrieval with iterators over StructureRecords. Records are selected either by a
 * list of ids or by a where clause with offset and limit paging, and the iterator it returns is
 * closeable and throws PersistenceException.
 */
package beldetia.jchem.base.storage;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.util.ConnectionHandler;

import java.util.List;

public interface ComplexStructureRecordRetriever extends StructureRecordRetriever {

    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector ids, List<String> columns, boolean sortResultsByIdOrder,
            boolean fetchMDs) throws PersistenceException;

    /**
     * Same as the previous overload, but it also takes an IdAcceptor along with the ids.
     */
    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector ids, List<String> columns, boolean sortResultsByIdOrder,
            IdAcceptor idAcceptor, boolean fetchMDs) throws PersistenceException;

    CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(List<String> columns, String whereClause,
            int offset, int limit) throws PersistenceException;

    void setConnectionHandler(ConnectionHandler connectionHandler);
}
