/*
 * Maps reactant atoms to product atoms by searching for a maximum common substructure between the
 * fused reactants and fused products. The search matches atom and bond types, ignores charge, and
 * also matches existing atom maps when keepMapping is set. Each matched pair from a hit is written
 * into the ReactionMapping. With iterateAllMatches, up to 20 hits are applied one at a time,
 * scored, and undone by restoring a snapshot of the starting atom maps. The highest-scoring hit is
 * then applied again. Otherwise only the first hit is applied.
 */
package beldetia.automapper;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.Score;
import com.beldetia.mapper.score.ChainedScore;
import com.beldetia.mapper.score.MappingScoreGeneratorZsM;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.SearchMode;

/**
 * Implementation of the MCS based mapper module
 *
 */
class MaxCliqueMCSBasedMapperModule implements MapperModule {

    // maximum number of hits iterated through if necessary for the mapping. 
    private static final int MATCH_COUNT_LIMIT = 20;
    private boolean iterateAllMatches = false;
    private final boolean keepMapping;

    public boolean isIterateAllMatches() {
        return iterateAllMatches;
    }

    public void setIterateAllMatches(boolean iterateAllMatches) {
        this.iterateAllMatches = iterateAllMatches;
    }

    public MaxCliqueMCSBasedMapperModule(boolean iterateAllMatches, boolean keepMapping) {
        this.iterateAllMatches = iterateAllMatches;
        this.keepMapping = keepMapping;
    }

    @Override
    public void map(ReactionMapping rm) {
        Molecule mol1 = rm.getFusedReactants();
        Molecule mol2 = rm.getFusedProducts();

        McsSearchOptions.Builder optionsBuilder = new McsSearchOptions.Builder()
                .atomTypeMatching(true)
                .bondTypeMatching(true)
                .chargeMatching(false)
                .minFragmentSize(1)
                .orderSensitive(false)
                .atomMapMatching(keepMapping);
        MaxCommonSubstructure mcs = MaxCommonSubstructure.newInstance(optionsBuilder.build());

        mcs.setMolecules(mol1, mol2);

        mcs.setSearchMode(SearchMode.NORMAL);

        if (iterateAllMatches) {
            double maxScore = 0;
            McsSearchResult bestResult = null;
            McsSearchResult searchResult = mcs.nextResult();
            // These snapshots are taken before any hit is applied, so reset can return rm to its
            // starting state after each trial.
            int[] reactantMapping = getMapping(mol1);
            int[] productMapping = getMapping(mol2);
            int i = 0;
            // At most MATCH_COUNT_LIMIT (20) hits are scored. The loop ends earlier once the
            // search has no further result.
            while (i < MATCH_COUNT_LIMIT) {
                // The current hit is scored while one is present, including the last hit
                // returned.
                if (searchResult != null) {
                    appendResult(searchResult, rm);
                    double score = getScore(rm);
                    // Strict comparison keeps the earlier hit on ties. A hit scoring 0 is never
                    // chosen. If every hit scores 0, bestResult stays null and rm is left in its
                    // reset state with no pairs from this module.
                    if (score > maxScore) {
                        maxScore = score;
                        bestResult = searchResult;
                    }
                    // Undoing the trial hit keeps pairs from different hits from piling up before
                    // the next one is scored.
                    reset(rm, reactantMapping, productMapping); //reset rm object
                    searchResult = mcs.hasNextResult() ? mcs.nextResult() : null;
                } else {
                    break;
                }
                i++;
            }
            if (bestResult != null) {
                appendResult(bestResult, rm);
            }
        } else {
            appendResult(mcs.nextResult(), rm);
        }

    }

    /**
     * amap is indexed by fused-reactant atom index and gives the matched product atom index, or -1
     * when there is no match. A pair is skipped only when both atoms already carry the same
     * nonzero map. For example, maps 3 and 3 are skipped, while 3 and 5, or 0 and anything, are
     * re-paired.
     */
    protected void appendResult(McsSearchResult result, ReactionMapping mapping) {
        Molecule mol1 = mapping.getFusedReactants();
        Molecule mol2 = mapping.getFusedProducts();
        int[] amap = result.getAtomMapping();
        for (int i = 0; i < mol1.getAtomCount(); i++) {
            int j = amap[i];
            if (j != -1) {
                int m1 = mol1.getAtom(i).getAtomMap();
                int m2 = mol2.getAtom(j).getAtomMap();
                if (m1 == 0 || m2 == 0 || m1 != m2) {
                    mapping.setMappedAtomPair(mol1.getAtom(i), mol2.getAtom(j));
                }
            }
        }

    }

    /**
     * The result is the product of the chained score and the ZsM score, with negatives clamped to
     * 0. For example, 0.8 and 0.5 give 0.4, and any negative score gives 0.
     */
    protected double getScore(ReactionMapping mapping) {
        RxnMolecule reaction = mapping.getReaction();
        Score<RxnMolecule>[] scores = new Score[2];
        scores[0] = new ChainedScore();
        scores[1] = new MappingScoreGeneratorZsM();
        double sumscore = 1.0;
        for (Score<RxnMolecule> score : scores) {
            double singlescore = score.score(reaction);
            sumscore = sumscore * Math.max(singlescore, 0.0);
        }
        return sumscore;
    }

    /**
     * Restarts map numbering at 1 and writes the snapshot values back by atom index. It stops at
     * the shorter of the atom count and the snapshot length.
     */
    protected void reset(ReactionMapping reactionmapping, int[] reactantmapping, int[] productmapping) {
        Molecule mol1 = reactionmapping.getFusedReactants();
        Molecule mol2 = reactionmapping.getFusedProducts();
        reactionmapping.setNextMapNumber(1);

        for (int i = 0; i < mol1.getAtomCount() && i < reactantmapping.length; i++) {
            reactionmapping.setReactantAtomMap(mol1.getAtom(i), reactantmapping[i]);
        }
        for (int i = 0; i < mol2.getAtomCount() && i < productmapping.length; i++) {
            reactionmapping.setProductAtomMap(mol2.getAtom(i), productmapping[i]);
        }
    }

    /**
     * Records each atom's current map number by atom index, with 0 for an unmapped atom, for reset
     * to restore later.
     */
    private static int[] getMapping(Molecule molecule) {
        int[] mapping = new int[molecule.getAtomCount()];
        for (int i = 0; i < mapping.length; i++) {
            mapping[i] = molecule.getAtom(i).getAtomMap();
        }
        return mapping;
    }

    @Override
    public MapperPhaseType getPhaseType() {
        return MapperPhaseType.MCES;
    }

}
