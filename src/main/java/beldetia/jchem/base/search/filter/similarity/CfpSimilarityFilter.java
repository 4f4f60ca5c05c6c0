/*
 * Scores each target row by fingerprint dissimilarity to the query and reports a hit when the
 * score is within the configured threshold. The constructor picks one of three scoring paths from
 * the collection type and the requested metric. Reaction tables rebuild a ReactionFingerprint from
 * the stored fingerprint and use a metric index. Other tables use a SimilarityCalculator built
 * from the metric name and its parameters when a metric is given. Otherwise they use
 * LongFingerprintSimilarityCalculator, whose score is one minus the ratio of shared set bits to
 * bits set in either fingerprint.
 */
package beldetia.jchem.base.search.filter.similarity;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.base.search.MolSetSearchInitializedData;
import beldetia.jchem.base.search.context.ConfigurationContext;
import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.util.BinaryDataUtil;
import com.google.common.base.Supplier;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CfpSimilarityFilter implements SearchFilter {
    public static final Logger LOGGER = Logger.getLogger(CfpSimilarityFilter.class.getName());
    /**
     * Null for reaction tables and for non-reaction searches without a metric.
     * calculateDissimilarity relies on that null to fall back to the default calculator.
     */
    private final SimilarityCalculator<int[]> simCalc;
    private final int metricIndex;
    private final SimilarityCalculator<Fingerprint> defaultSimilarityCalculator;
    private final boolean isReactionTable;
    private final int cfpCount;
    private final ReactionFingerprint reactionFingerprint;
    private final double threshold;
    private final boolean dissimilarityThresholdExcluded;
    
    public CfpSimilarityFilter(ConfigurationContext configContext, MolSetSearchInitializedData initializedData) {
        final JChemSearchOptions searchOptions = configContext.getSearchOptions();
        String metricStr = searchOptions.getDissimilarityMetric();
        cfpCount = initializedData.getCfpCount();
        isReactionTable = 
            initializedData.
                getTargetCollectionMetaData().
                getCollectionType() == StructureCollectionType.REACTIONS;
        
        reactionFingerprint = initializedData.getReactionFingerprint();
        
        // Reaction tables never use simCalc; the metric is resolved to an index on the query's
        // ReactionFingerprint instead.
        if(isReactionTable) {
            if(metricStr != null) {
                // custom metric
                metricIndex = reactionFingerprint.getMetricIndex(metricStr);
            } else {
                metricIndex = reactionFingerprint.getDefaultMetricIndex();
            }
            
            simCalc = null;
            
        } else {
            // Only meaningful for reaction tables. It is set here because a final field must be
            // assigned on every path.
            metricIndex = 0;
            
            if(metricStr != null) {
                // custom metric
                try {
                    // Appends any metric parameters to the metric name before the calculator
                    // factory parses it.
                    metricStr = getMetricStringWithParameters(searchOptions);
                    int cfpCount = initializedData.getCfpCount();
                    simCalc = SimilarityCalculatorFactory.create(metricStr, 0, cfpCount);
                    final int[] queryFingerprintInInts = configContext.getFingerprintInInts();
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.log(Level.FINER, "cfpCount=" + cfpCount + ", query fingerprint length=" + queryFingerprintInInts.length + 
                                "; " + InHouseDefaultParser.intArray2String(queryFingerprintInInts));
                    }
                    // The query fingerprint is installed once here, so each accept call only
                    // supplies the target.
                    simCalc.setQueryFingerprint(queryFingerprintInInts);
                } catch (ParseException e) {
                    // Parse and similarity errors in the metric setup surface as
                    // IllegalArgumentException while the filter is being built, not during the
                    // search.
                    throw new IllegalArgumentException(e);
                } catch (SimilarityException e) {
                    throw new IllegalArgumentException(e);
                }
            } else {
                simCalc = null;
            }
        }
        
        threshold = searchOptions.getDissimilarityThreshold();
        dissimilarityThresholdExcluded = searchOptions.isDissimilarityThresholdExcluded();
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "threshold=" + threshold + ", dissimilarityThresholdExcluded=" + dissimilarityThresholdExcluded);
        }
        // Built on every path, including reaction tables, even though only the non-reaction path
        // without a metric ever uses it.
        defaultSimilarityCalculator = new LongFingerprintSimilarityCalculator(configContext.getFingerprintInLongs());
    }

    @Override
    public SearchFilterResult accept(
        int cdId,
        Supplier<ChemicalStructure> targetMolecule,
        MolIndexEntry targetMolIndexEntry) throws FilterException {
        
        
        final Fingerprint targetFp = targetMolIndexEntry.getFingerprint();
        float dissimilarity = calculateDissimilarity(targetFp);

        // The result carries the score as well as the hit flag. DescriptorUtil.isHit uses a strict
        // less-than when the threshold is excluded, otherwise less-than-or-equal. For example,
        // with threshold 0.2, a score of 0.2 is a hit only when the threshold is not excluded.
        return new SearchFilterResult(DescriptorUtil.isHit(dissimilarityThresholdExcluded, dissimilarity, threshold), dissimilarity);
    }

    private float calculateDissimilarity(final Fingerprint targetFp) {
        if(isReactionTable) {
            // Holds the first cfpCount ints of the stored fingerprint as bytes. For example,
            // cfpCount 16 gives 64 bytes. arraycopy throws if the stored fingerprint yields fewer
            // bytes than that.
            byte[] rfp = new byte[cfpCount * 4];
            byte[] fpInBytes = BinaryDataUtil.getFingerprintInBytes( targetFp.asArray() );
            System.arraycopy( fpInBytes, 0, rfp, 0, rfp.length );
            // A fresh fingerprint object is made for each row and given the query's parameters, so
            // fromData decodes the bytes the same way as the query's fingerprint.
            ReactionFingerprint databaseRFP = new ReactionFingerprint();
            databaseRFP.setParameters( reactionFingerprint.getParameters() );
            databaseRFP.fromData( rfp );
            
            return reactionFingerprint.getDissimilarity( databaseRFP, metricIndex );
        } else {
            try {
                // Without a custom metric, the default calculator compares the stored fingerprint
                // against the query's fingerprint given as longs.
                if(simCalc == null) {
                    return defaultSimilarityCalculator.getDissimilarity(targetFp);
                }
                
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "target: " + InHouseDefaultParser.intArray2String(targetFp.asArray()));
                }
                return simCalc.getDissimilarity(targetFp.asArray());
            } catch (SimilarityException e) {
                // A SimilarityException from either calculator is turned into an unchecked
                // exception with a fixed message.
                throw new IllegalArgumentException("Not compatible query and target fingerprint data.", e);
            }
        }
    }

    private String getMetricStringWithParameters(JChemSearchOptions searchOptions) {
        String metric = searchOptions.getDissimilarityMetric();
        String param = searchOptions.getDissimilarityMetricParameters();
        // Null or empty parameters leave the metric name unchanged.
        if(param == null || param.length() == 0) {
            return metric;
        }
        
        final String separator;
        // A parameter string that already begins with the separator's first character is appended
        // as is. Otherwise the separator is inserted, so the metric and its parameters always end
        // up joined by exactly one separator.
        if(param.charAt(0) == SimilarityCalculatorFactory.SEPARATOR.charAt(0)) {
            separator = "";
        } else {
            separator =  SimilarityCalculatorFactory.SEPARATOR;
        }
        return metric + separator + param;
    }
}
