/*
 * Creates the list a pipeline collects search contexts into, always a new
 * AdaptiveSearchContextList bound to configContext.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.base.storage.PersistenceException;

import java.util.List;

public class SearchContextLists {

	public static List<SearchContext>  create(ConfigurationContext configContext) throws PersistenceException {
		return new AdaptiveSearchContextList(configContext);
	}

}
