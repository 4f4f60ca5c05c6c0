/*
 * Scores target rows with a named molecular descriptor instead of a fingerprint. The constructor
 * reads the descriptor's type and settings from the collection metadata and the threshold and
 * metric from the search options. On the first accept call, a query descriptor is created and
 * generated from the query molecule, and a blank twin is cloned for targets. Every accept call
 * then loads the row's stored descriptor data into that twin and compares it against the query.
 * The descriptors and metric index live in mutable fields shared across calls, so one instance
 * must not serve concurrent accept calls.
 */
package beldetia.jchem.base.search.filter.similarity;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionMdMetaData;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Descriptor similarity filter.
 */
public class DescriptorSimilarityFilter implements SearchFilter {
    private static final Logger LOG = Logger.getLogger(DescriptorSimilarityFilter.class.getName());
    private final Molecule queryMol;
    private final String descriptorConfig;
    private final String type;
    private final String settings;
    private final boolean isDissimThresholdExcluded;
    private final float dissimilarityThreshold;
    private final String dissimilarityMetric;
    /**
     * Created lazily on the first accept and reused for every later row.
     */
    private MolecularDescriptor queryDesc = null;
    /**
     * Overwritten with each row's data by initDescriptors, so it only holds the row currently
     * being scored.
     */
    private MolecularDescriptor targetDesc = null;
    /**
     * Set together with the descriptors in initDescriptors and read only after it.
     */
    private int metricIndex;

    public DescriptorSimilarityFilter(ConfigurationContext configContext, MolSetSearchInitializedData initializedData, Molecule query) throws PersistenceException {
        JChemSearchOptions searchOptions = initializedData.getJchemSearchOptions();
        queryMol = query;

        StructureCollectionMdMetaData mdMetaData = initializedData.getTargetCollectionMetaData().getMdMetaData(searchOptions.getDescriptorName());
        type = mdMetaData.getMDType();
        // An undefined descriptor name is reported while the filter is being built, before any row
        // is scanned.
        if (type == null) {
            throw new IllegalArgumentException("The descriptor \"" + searchOptions.getDescriptorName()
                    + "\" is not defined.");
        }
        settings = mdMetaData.getMDSettings();
        descriptorConfig = searchOptions.getDescriptorConfig();

        isDissimThresholdExcluded = searchOptions.isDissimilarityThresholdExcluded();
        dissimilarityThreshold = searchOptions.getDissimilarityThreshold();
        dissimilarityMetric = searchOptions.getDissimilarityMetric();
    }

    @Override
    public SearchFilterResult accept(
        int cdId, 
        Supplier<ChemicalStructure> targetMoleculeSupplier, 
        MolIndexEntry targetMolIndexEntry
    ) throws FilterException {
        // Must run before the comparison: it ensures both descriptors exist and loads this row's
        // data into targetDesc.
        initDescriptors(targetMolIndexEntry);
        final float dissim = queryDesc.getDissimilarity(targetDesc, metricIndex);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "dissim= " + dissim);
        }
        return new SearchFilterResult(DescriptorUtil.isHit(isDissimThresholdExcluded, dissim, dissimilarityThreshold), dissim);
    }

    private void initDescriptors(MolIndexEntry targetMolIndexEntry) throws FilterException {
        // If creation, cloning, generation or metric lookup fails, the fields assigned before the
        // failure remain. A later call retries because at least one descriptor is still null.
        if(queryDesc == null || targetDesc == null) {
            try {
                queryDesc = createMD(descriptorConfig, type, settings);
                /*
                 * cloned before the query is generated, so targetDesc holds
                 * no query data
                 */
                targetDesc = queryDesc.clone(); 
                queryDesc.generate(queryMol);
                // Looked up on the generated query descriptor, so the metric name must be one that
                // this descriptor type knows.
                metricIndex = getMetrixIndex();
                
            } catch (Exception e) {
                // Any creation, generation or metric lookup failure is wrapped in a
                // FilterException for the caller.
                throw new FilterException(e);
            }
            if (LOG.isLoggable(Level.FINER)) {
                final String s = queryDesc.toString();
                LOG.log(Level.FINER, "query " + s + "...");
            }
        }
        targetDesc.fromData(targetMolIndexEntry.getMdData());
    }
    
    private int getMetrixIndex() {
        // With no metric named, index 0 of the descriptor's metrics is used.
        if (dissimilarityMetric == null) {
            return 0;
        }
        return queryDesc.getDissimilarityMetricIndex(dissimilarityMetric);
    }

    /**
     * Static and public so other code can build a descriptor from stored type and settings without
     * a filter. The screening configuration is applied only when one is given.
     */
    public static MolecularDescriptor createMD(String descriptorConfig, String mdType, String mdSettings)
            throws PersistenceException {
        MolecularDescriptor descriptor = MolecularDescriptor.newInstance(mdType);
        descriptor.setParameters(mdSettings);
        if (descriptorConfig != null) {
            descriptor.setScreeningConfiguration(descriptorConfig);
        }
        return descriptor;
    }
}
