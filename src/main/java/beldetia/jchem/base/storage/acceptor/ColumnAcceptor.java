package beldetia.jchem.base.storage.acceptor;

/**
 * Pairs a column with the acceptor that filters the ids drawn from it.
 */
public interface ColumnAcceptor {
    
    /**
     * Returns the case sensitive pure column name without any uppercase or lowercase conversion (or 'as' clause).
     */
    public String getColumnName();
    
    /**
     * Id filter belonging to the column named by getColumnName.
     */
    public IdAcceptor getIdAcceptor();
}
