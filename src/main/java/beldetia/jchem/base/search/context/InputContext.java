/*
 * Read-only view of the query-side inputs, implemented by ConfigurationContext and returned by
 * search contexts.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.base.search.FilteringOptions;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.search.JChemSearchOptions;

public interface InputContext {

	public MolIndexEntry getQueryIndexEntry();

	public JChemSearchOptions getSearchOptions();

	public FilteringOptions getFilteringOptions();
	
}
