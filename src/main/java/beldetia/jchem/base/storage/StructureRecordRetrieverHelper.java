/*
 * A singleton with three shortcuts that forward to a StructureRecordRetriever's getRecordIterator,
 * filling in the parameters each one omits. The acceptor defaults to AllAcceptor.INSTANCE and the
 * dbCache flag defaults to false. The retriever's iterator, and any PersistenceException it
 * throws, are passed straight back.
 */
package beldetia.jchem.base.storage;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.storage.acceptor.AllAcceptor;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;

import java.util.List;

public enum StructureRecordRetrieverHelper {

    INSTANCE;
    
    /**
     * Both defaults apply here: every id is accepted and dbCache is false.
     */
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            StructureRecordRetriever structureRecordRetriever, IntVector idList, List<String> fieldNameList)
            throws PersistenceException {
        return structureRecordRetriever.getRecordIterator(idList, fieldNameList, AllAcceptor.INSTANCE, false);
    }

    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            StructureRecordRetriever structureRecordRetriever, IntVector idList, List<String> fieldNameList,
            IdAcceptor acceptor) throws PersistenceException {
        return structureRecordRetriever.getRecordIterator(idList, fieldNameList, acceptor, false);
    }

    /**
     * Only the acceptor is defaulted here; the caller's dbCache value is passed on.
     */
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            StructureRecordRetriever structureRecordRetriever, IntVector idList, List<String> fieldNameList,
            boolean dbCache) throws PersistenceException {
        return structureRecordRetriever.getRecordIterator(idList, fieldNameList, AllAcceptor.INSTANCE, dbCache);
    }
}
