/*
 * Holds fingerprint settings for one target collection, read once from TargetCollectionMetaData at
 * construction. It lazily builds a combined fingerprint generator and, for reaction collections
 * only, a reaction fingerprint, each at most once. The query standardizer is used only by the
 * first getCombinedFp call; later calls return the cached generator regardless of their argument.
 * If that first build fails, null is cached and returned from then on.
 */
package beldetia.jchem.base.search;

import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.screen.CombinedFingerprintGenerator;
import beldetia.standardizer.Standardizer;

import com.beldetia.util.BinaryDataUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FingerprintDataContainer {

    private static final Logger LOG = Logger.getLogger(FingerprintDataContainer.class.getName());
    private final TargetCollectionMetaData targetCollectionMetaData;
    private final int cfpCount;
    private final int structuralFPCount;
    private final int fpCount;

    /**
     * True when the collection type is REACTIONS; this selects the fpInts divisor and enables the
     * reaction fingerprint.
     */
    private final Boolean reactionTable;

    private final int numberOfBits;
    private final int numberOfOnes;
    private final int numberOfEdges;
    private final String keys;
    private final int fpInts;

    private CombinedFingerprintGenerator combinedFp = null;
    /**
     * Kept separate from a null check so that a build that failed and left null is not retried.
     */
    private boolean combinedFingerprintCalculated = false;

    private ReactionFingerprint reactionFingerprint = null;
    private boolean reactionFingerprintCalculated = false;

    FingerprintDataContainer(TargetCollectionMetaData targetCollectionMetaData) {
        this.targetCollectionMetaData = targetCollectionMetaData;

        this.reactionTable = targetCollectionMetaData.getCollectionType() == StructureCollectionType.REACTIONS;

        numberOfBits = targetCollectionMetaData.getNumberOfBits();
        numberOfOnes = targetCollectionMetaData.getNumberOfOnes();
        numberOfEdges = targetCollectionMetaData.getNumberOfEdges();
        // Number of ints needed to hold numberOfBits bits, computed by BinaryDataUtil.
        cfpCount = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
        structuralFPCount = targetCollectionMetaData.getNumberOfStructuralFPColumns();
        fpCount = cfpCount + structuralFPCount;
        // Checks that this int count equals the number of hashed fingerprint columns in the
        // metadata.
        assert fpCount == targetCollectionMetaData.getNumberOfChemicalHashedFPColumns() + targetCollectionMetaData.getNumberOfStructuralFPColumns();
        keys = targetCollectionMetaData.getStructuralKeys();
        // Reaction collections pass a quarter of the ints to the generator, using integer
        // division: cfpCount 16 gives 4 and 15 gives 3.
        fpInts = reactionTable
                ? cfpCount / 4
                : cfpCount;
    }

    private final void calcCombinedFingerPrint(Standardizer queryStandardizer) {
        try {
            combinedFp = new CombinedFingerprintGenerator(structuralFPCount, keys, queryStandardizer, fpInts, numberOfEdges, numberOfOnes);
        } catch (IOException e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "", e);
            }
            combinedFp = null;
        }
        combinedFingerprintCalculated = true;
    }

    private final void calcReactionFingerprint() {
        RFParameters params = new RFParameters();
        // Both bit count and length are taken from numberOfBits, and the bond count from the edge
        // count.
        params.setBitCount(targetCollectionMetaData.getNumberOfBits());
        params.setBondCount(targetCollectionMetaData.getNumberOfEdges());
        params.setLength(targetCollectionMetaData.getNumberOfBits());
        reactionFingerprint = new ReactionFingerprint(params);
        reactionFingerprintCalculated = true;
    }

    public CombinedFingerprintGenerator getCombinedFp(Standardizer queryStandardizer) {
        if (!combinedFingerprintCalculated) {
            calcCombinedFingerPrint(queryStandardizer);
        }
        return combinedFp;
    }

    public int getFpCount() {
        return fpCount;
    }

    public int getCfpCount() {
        return cfpCount;
    }

    public int getStructuralFPCount() {
        return structuralFPCount;
    }

    private boolean isReactionTable() {
        return reactionTable;
    }

    public ReactionFingerprint getReactionFingerprint() {
        // For a non-reaction collection nothing is ever built, so this returns null.
        if (!reactionFingerprintCalculated && isReactionTable()) {
            calcReactionFingerprint();
        }
        return reactionFingerprint;
    }

}
