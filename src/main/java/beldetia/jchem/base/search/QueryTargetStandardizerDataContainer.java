/*
 * Builds one QueryTargetStandardizer at construction from the target collection's standardizer
 * configurations and type plus the search type, and returns that same instance on every later
 * call.
 */
package beldetia.jchem.base.search;

import beldetia.jchem.base.storage.PersistenceConstants;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.util.standardizer.QueryTargetStandardizer;

public class QueryTargetStandardizerDataContainer {

    private final QueryTargetStandardizer queryTargetStandardizer;

    /**
     * Both arguments are dereferenced here, so neither may be null; the search type is read only
     * once, so later changes to the options do not reach the standardizer.
     */
    public QueryTargetStandardizerDataContainer(final TargetCollectionMetaData targetCollectionMetaData,
                                                final JChemSearchOptions searchOptions) {
        queryTargetStandardizer = calcQueryTargetStandardizer(targetCollectionMetaData.getStandardizerConfig(),
            targetCollectionMetaData.getStandardizerQueryConfig(),
            targetCollectionMetaData.getCollectionType(),
            searchOptions);
    }

    private QueryTargetStandardizer calcQueryTargetStandardizer(String standardizerConfig,
                                                                String standardizerQueryConfig,
                                                                StructureCollectionType collectionType,
                                                                JChemSearchOptions searchOptions) {
        Standardizer standardizer = createStandardizer(standardizerConfig);
        Standardizer queryStandardizer = createQueryStandardizer(standardizerQueryConfig);
        return new QueryTargetStandardizer.Builder()
                .tableType(collectionType)
                .searchType(searchOptions.getSearchType())
                .targetStandardizer(standardizer)
                .queryStandardizer(queryStandardizer)
                .create();
    }

    private Standardizer createStandardizer(String standardizerConfig) {
        if (standardizerConfig != null) {
            // A collection without its own configuration gets the default one, so a target
            // standardizer always exists.
            return new Standardizer(standardizerConfig);
        } else {
            return new Standardizer(PersistenceConstants.DEFAULT_STANDARDIZER_CONFIG);
        }
    }

    private Standardizer createQueryStandardizer(String standardizerQueryConfig) {
        if (standardizerQueryConfig != null) {
            return new Standardizer(standardizerQueryConfig);
        } else {
            // With no query configuration the builder gets null for the query standardizer, unlike
            // the target side, which falls back to a default.
            return null;
        }
    }


    public QueryTargetStandardizer getQueryTargetStandardizer() {
        return queryTargetStandardizer;
    }
}
