package beldetia.metabolism;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Class calculating typical metabolic parameters.
 * 
 * <p>
 * Parameters are calculated with a symmetric algorithm. The rate of the 
 * formation of the first metabolites is determined by the strength
 * of the predicted reaction. Each prediction has an assigned rank. To avoid 
 * the labelling of multiple similar reactions with the same rank the scale 
 * parameter is raised to the power given by the rank.</p>
 */
public class MetaboliteCalculator {

    /**
     * Maps reaction ID ("Synthesis Code") to rank; a missing "Rank" gives 1.
     */
    private HashMap<String, Integer> ranks;
    private int    scale;
    
    /**
     * Constructor.
     * 
     * @param biotransformations Reaction collection to perform calculations on.
     * @param lifetimeScale A scale to use in the calculation (the life-scale). 
     * @throws MetabolizerException In case of missing reaction identifiers.
     */
    public MetaboliteCalculator(
        List<RxnMolecule> biotransformations,
        int         lifetimeScale) throws MetabolizerException {
        super();
        this.scale = lifetimeScale;
        initialize(biotransformations);
    }

    /**
     * Calculates global parameters of metabolic compounds.
     * @param metabolites Metabolites to calculate the parameters from.
     * @param mOLikely Minimum probability required to label a metabolite as likely.
     * @param mOUnlikely  Minimum probability required to label a metabolite as probable.
     * @return The list of distinct metabolites.
     * @throws IOException In case of implementation failure.
     */
    public  List<Metabolite> calculateGlobals(Collection<Metabolite> metabolites, double mOLikely, double mOUnlikely) 
            throws IOException, MetabolizerException { 
        HashMap<String, Metabolite> prodMap = new HashMap<>();
        double ranked;
        double transmissivity;
        
        for (Metabolite metabolite: metabolites) {
                // Globals are reset first, so the second loop adds from zero and repeated runs do
                // not pile up.
                metabolite.setGlobalFormation(0);
                metabolite.setGlobalProduction(0);
                String key = metabolite.getKey();
                Metabolite mO = prodMap.get(key);
                if (mO == null) {  // First instance.
                    prodMap.put(key, metabolite);
                } else {	// Already observed metabolite
                    // Of equal keys, the one with the highest production becomes primary; on a tie
                    // the first seen is kept.
                    if (metabolite.getProduction() >  mO.getProduction()) {
                        prodMap.put(key, metabolite);
                    }// else already registered
                }
        }
        // the production added to the 'duplicate' is not calculated precisely this way, 
        // it will be recalculated at later point.
        for (Metabolite metabolite: metabolites) {
            String key = metabolite.getKey();
            Metabolite mPrim = prodMap.get(key);
            // Each non-primary is registered on the primary here and the primary on it in the last
            // loop, so both hold the link.
            if (!mPrim.equals(metabolite)) {	// 'Duplicate' occurrence, push the production up
            	mPrim.registerDuplicate(metabolite);
            }
            double glProd = mPrim.getGlobalProduction();
            // Global production is the sum over all occurrences, e.g. 0.3 and 0.2 give 0.5.
            mPrim.setGlobalProduction(glProd + metabolite.getProduction());
        }
        for (Metabolite metabolite: prodMap.values()) {
            metabolite.setGlobalFormation(metabolite.getFormation());
            transmissivity = 1;
            if (metabolite.getGlobalFormation() > 0) {
                // Capped at 1, so accumulation never goes negative; no formation counts as full
                // throughput and gives zero accumulation.
                transmissivity = Math.min((double)metabolite.getDegradation() / (double)metabolite.getGlobalFormation(), 1);
            }
            ranked = metabolite.getGlobalProduction() * (1 - transmissivity);
            metabolite.setGlobalAccumulation(ranked);
            // Thresholds are checked from high to low, so mOLikely should be at least mOUnlikely.
            if (ranked >= mOLikely) {
                metabolite.setLikelihood(Metabolite.Likelihood.LIKELY);
            } else if (ranked >= mOUnlikely) {
                metabolite.setLikelihood(Metabolite.Likelihood.PROBABLE);
            } else {
                metabolite.setLikelihood(Metabolite.Likelihood.UNLIKELY);
            }
        }
        for (Metabolite metabolite: metabolites) { // pull the last results 'down'
            String key = metabolite.getKey();
            Metabolite mPrim = prodMap.get(key);
            if (!metabolite.equals(mPrim)) {// 'Duplicate' occurrence
                metabolite.setGlobalAccumulation(mPrim.getGlobalAccumulation());
                metabolite.setGlobalFormation(mPrim.getGlobalFormation());
                metabolite.setGlobalProduction(mPrim.getGlobalProduction());
                metabolite.setLikelihood(mPrim.getLikelihood());
                metabolite.registerDuplicate(mPrim);
            }
        }
        return new ArrayList<>(prodMap.values());
    }

    /**
     * Calculates indicator parameters.
     * @param metabolites Metabolites over which the calculations are performed.
     */
    public void calculateIndicators(List<Metabolite> metabolites) {
        for (Metabolite met: metabolites) { calculateIndicators(met); }
    }

    /**
     * Calculates indicator parameters.
     * @param metabolite Metabolite for calculation.
     */
    public  void calculateIndicators(Metabolite metabolite) {
            int rate;
            int degradation  = 0;
            Metabolite parent;
            double tr;
            int[] pspc;
            if (!metabolite.isEnabled()) {
                metabolite.setFormation(0);
                metabolite.setDegradation(0);
                metabolite.setProduction(0.);
                metabolite.setAccumulation(0.);
                metabolite.setTransmissivity(0.);
                return;
            }
            for (int i = 0; i < metabolite.getChildCount(); i++) {
                    Metabolite child = metabolite.getChild(i);
                    if (!child.isEnabled()) {
                        continue;
                    }
                    // Throws a NullPointerException when the child's reaction ID has no rank
                    // entry.
                    int childRank = ranks.get(child.getReactionID());
                    // Rate is scale^rank, e.g. scale 10 and rank 3 give 1000; a minor product uses
                    // rank-2, giving 10.
                    rate = rate(childRank, scale, child.isMinor());
                    child.setFormation(rate);
                    degradation += rate;
                    Object objPS = child.getMolecule().getPropertyObject("Parent Site");
                    if (objPS != null) {
                        pspc = (int[])objPS;
                        // Negative entries mark product atoms with no parent atom and are skipped.
                        for (int atomIdx : pspc) {
                            if (atomIdx >= 0) {
                                metabolite.setSensitivity(atomIdx, metabolite.getSensitivity(atomIdx) + rate);
                            }
                        }
                    }
            }
            metabolite.setDegradation(degradation);
	    // Formation must already be set by the parent's pass, so parents must be handled before
	    // children.
	    if (metabolite.getFormation() > 0) {
            tr = Math.min((double)degradation * 1. / (double)metabolite.getFormation(), 1);
            } else { // in order to avoid infinite accumulation keep tr at 1.
                tr = 1; 
            }
            metabolite.setTransmissivity(tr);
            if (metabolite.getParent() == null) {
                metabolite.setFormation(0);
                metabolite.setProduction(1);
            } else {
                parent = metabolite.getParent();

                double p = 0;
                if (metabolite.getFormation() > 0) {
                    // The parent's passed-on production is shared out by this child's share of its
                    // degradation, e.g. 1 × 0.5 × 100 / 200 = 0.25.
                    p = parent.getProduction() * parent.getTransmissivity() * metabolite.getFormation() / parent.getDegradation();
                }
                metabolite.setProduction(p);
            }
            metabolite.setAccumulation(metabolite.getProduction()*(1 - metabolite.getTransmissivity()));
    }

    private void initialize(List<RxnMolecule> biotransformations) throws MetabolizerException {
        ranks = new HashMap<>();
        for (RxnMolecule reaction: biotransformations) {
                String id = MPropHandler.convertToString(reaction.properties(), "Synthesis Code");
                if (id == null || id.isEmpty()) {
                    throw new MetabolizerException("Missing reaction identifier");
                }
                int r = 1;
                String rank = MPropHandler.convertToString(reaction.properties(), "Rank");
                if (rank != null && !rank.isEmpty()) {
                     // A non-numeric rank throws NumberFormatException; a later reaction with the
                     // same ID overwrites the earlier rank.
                     r = Integer.parseInt(rank);
                }
                ranks.put(id, r);
        }
    }

    private int rate(int rank, int life) {
        // Truncated to int; large powers clamp to Integer.MAX_VALUE, and a negative rank gives 0
        // for scales above 1.
        return (int)Math.pow(life, rank);
    }

    private int rate(int rank, int life, boolean minor) {
       return rate(minor ? rank-2 : rank,
           life);
    }

    /** 
     * Check if a given reaction identifier exists among the pipeline's reactions.
     * @param identifier ReactionID
     * @return Existence of the identifeir.
     */
    public boolean biotransformationExists(String identifier) {
        return ranks.containsKey(identifier);
    }
    
}
