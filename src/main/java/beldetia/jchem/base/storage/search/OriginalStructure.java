/*
 * Gives a structure as bytes plus its chiral flag as a Boolean.
 */
package beldetia.jchem.base.storage.search;

import beldetia.jchem.base.storage.PersistenceException;

public interface OriginalStructure {
    byte[] getStructure();

    Boolean getChiralFlag() throws PersistenceException;

}
