package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.storage.PersistenceException;

import java.util.List;

/**
 * Replaces parts of a filter expression with precomputed values held per molecule.
 */
public interface ChemTermSubstitution {

	
	public static final String SUBSTITUTED_CT_FIELD_PROPERY_PREFIX = "detected_CT_column_";
	
	/**
	 * 
	 * @param cdId
	 * @return list of auto calculated ct artibute value for the given molecule (cdId)
	 * @throws PersistenceException
	 */
	public abstract List<Object> getAutcalcValue(int cdId)
			throws PersistenceException;

	public abstract void close() throws PersistenceException;
	
	public abstract String getMergedFilterExpression();

}
