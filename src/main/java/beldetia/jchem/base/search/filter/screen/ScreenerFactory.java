/*
 * Builds a Screener for a target collection from its metadata. Collections of type
 * MARKUSH_LIBRARIES get a MarkushScreener that also carries one MarkushDescriptorParameters per
 * Markush descriptor name; every other type gets a GeneralScreener. Parsed descriptor parameters
 * are kept in a static cache keyed by the descriptor settings string. Collections, and repeated
 * calls, with identical settings therefore receive the same parameters object instead of parsing
 * again.
 */
package beldetia.jchem.base.search.filter.screen;

import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.search.GeneralScreener;
import beldetia.jchem.base.search.MarkushScreener;
import beldetia.jchem.base.search.Screener;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.MarkushTableInfo;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class ScreenerFactory {
    
    
    /**
     * Creates a screener for the given target collection; Markush libraries
     * get a Markush screener with their descriptor parameters.
     * 
     * @param targetCollection the collection to screen
     * @return the screener
     * @throws PersistenceException if the collection metadata cannot be read
     */
    public static Screener createCache(TargetCollection targetCollection) throws PersistenceException {
        // The metadata is read once and reused for the type, the qualified name and the descriptor
        // lookups.
        TargetCollectionMetaData metaData = targetCollection.getMetaData();
        switch(metaData.getCollectionType()) {
            case MARKUSH_LIBRARIES: 
                // Both branches pass the same literal 1000 as the third constructor argument.
                return new MarkushScreener(
                    metaData.getCollectionType(), 
                    metaData.getQualifiedCollectionName(), 
                    1000, 
                    getMarkushDescriptorParameters(metaData)
                );
            default:
                return new GeneralScreener(metaData.getCollectionType(), metaData.getQualifiedCollectionName(), 1000);
        }
    }
    
    /**
     * The cache is shared by all callers in the JVM and holds at most 512 settings strings.
     * Guava's size-based eviction may drop older entries, which are simply parsed again on the
     * next miss.
     */
    private static Cache<String, MarkushDescriptorParameters>markushDescriptorCache = 
        CacheBuilder.newBuilder().maximumSize(512).build();
    
    /**
     * Produces one entry per name from MarkushTableInfo.getMarkushDescriptorNames(), in that same
     * order, so params[i] belongs to markushDescriptorNames[i].
     */
    private static MarkushDescriptorParameters[] getMarkushDescriptorParameters(TargetCollectionMetaData metaData) throws MDParametersException, PersistenceException {
        String[] markushDescriptorNames = MarkushTableInfo.getMarkushDescriptorNames();
        
        MarkushDescriptorParameters params[] = new MarkushDescriptorParameters[markushDescriptorNames.length];
        for(int i = 0; i < markushDescriptorNames.length; ++i) {
            StructureCollectionMdMetaData mdMetaData = metaData.getMdMetaData(markushDescriptorNames[i]);
            String mdSettings = mdMetaData.getMDSettings();
            // Guava caches do not accept null keys, so missing settings are looked up under the
            // empty string instead.
            if(null == mdSettings) {
                mdSettings = new String();
            }
            try {
                // The loader only runs on a cache miss. Its result is then stored under mdSettings
                // and returned to this and later callers.
                params[i] = markushDescriptorCache.get(mdSettings, new MarkushDescriptorLoader(mdMetaData));
            } catch (ExecutionException e) {
                // Any exception thrown while creating the parameters reaches here wrapped in an
                // ExecutionException and is rethrown as a PersistenceException.
                throw new PersistenceException(e);
            }
        }
        
        return params;
    }
    
    /**
     * Defers parsing so the cache can call it only when the settings string is not already
     * present.
     */
    private static class MarkushDescriptorLoader implements Callable<MarkushDescriptorParameters> {

        private StructureCollectionMdMetaData mdMetaData;
        
        public MarkushDescriptorLoader(StructureCollectionMdMetaData mdMetaData) {
            this.mdMetaData = mdMetaData;
        }
        
        @Override
        public MarkushDescriptorParameters call() throws Exception {
            return new MarkushDescriptorParameters(mdMetaData.getMDSettings());
        }
        
    }

}
