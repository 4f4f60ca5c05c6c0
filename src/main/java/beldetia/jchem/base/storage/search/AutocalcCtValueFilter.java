/*
 * Built by TargetCollection.createAutocalcCtValueFilter for given ids; returns a value list per id
 * and needs closing.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;

import java.util.List;

public interface AutocalcCtValueFilter {
    List<Object> getCtValues(int id) throws PersistenceException;

    void close() throws PersistenceException;
}
