/*
 * Chooses which similarity filter, if any, a search needs. It decides from the search options held
 * in the initialized search data. A similarity search without a descriptor name gets fingerprint
 * scoring. A similarity search with a descriptor name gets descriptor scoring. Any other search
 * type gets the shared NullSearchFilter from both methods.
 */
package beldetia.jchem.base.search.filter.similarity;

import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.NullSearchFilter;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;

public class SimilarityFilterFactory {
    
    
    /**
     * Returns NullSearchFilter.INSTANCE rather than null when the check fails, so callers can
     * combine the result without a null test.
     */
    public static SearchFilter createCfpSimilarityFilter(ConfigurationContext configContext, MolSetSearchInitializedData initializedData) {
        return isCfpSimilaritySearch(initializedData) ? new CfpSimilarityFilter(configContext, initializedData) : NullSearchFilter.INSTANCE;
    }
    

    /**
     * The two checks differ only in whether a descriptor name is set, so for a similarity search
     * exactly one of the factory methods returns a real filter.
     */
    private static boolean isCfpSimilaritySearch(MolSetSearchInitializedData initializedData) {
        return initializedData.getJchemSearchOptions().getSearchType() == SearchConstants.SIMILARITY && 
               initializedData.getJchemSearchOptions().getDescriptorName() == null;
    }
    

    /**
     * Declares PersistenceException because the descriptor filter's constructor reads descriptor
     * metadata from the target collection.
     */
    public static SearchFilter createDescriptorSimilarityFilter(
        ConfigurationContext configContext, 
        MolSetSearchInitializedData initializedData, 
        Molecule query
    ) throws PersistenceException {
        return isDescriptorSimilaritySearch(initializedData) ? new DescriptorSimilarityFilter(configContext, initializedData, query) : NullSearchFilter.INSTANCE;
    }
    
    
    private static boolean isDescriptorSimilaritySearch(MolSetSearchInitializedData initializedData) {
        return initializedData.getJchemSearchOptions().getSearchType() == SearchConstants.SIMILARITY && 
               initializedData.getJchemSearchOptions().getDescriptorName() != null;
    }

}
