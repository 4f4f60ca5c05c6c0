package beldetia.jchem.db.cdmarkush;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;

/**
 * Read-side view of a stored Markush record. Unusable data is reported by getMarkush and
 * getSupergraph throwing IllegalArgumentException, not by returning null.
 */
public interface CDMarkushFromDB {
    
    /**
     * return true if the Markush structure
     * is searchable.
     */
    public boolean isSearchable();
    
    /**
     * 
     * @return the defined markush structure
     * @throws IllegalArgumentException if no molecule could be defined from the data
     */
    public Molecule getMarkush() throws IllegalArgumentException;

    
    /**
     * 
     * @return the supergraph instance appropriate to the handler instance.
     * @throws IllegalArgumentException if a Supergraph could not be created from the data.
     */
    public Supergraph getSupergraph() throws IllegalArgumentException;
}
