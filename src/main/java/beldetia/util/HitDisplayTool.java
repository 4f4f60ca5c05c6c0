package beldetia.util;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.hitdisplay.HitDisplayFactory;
import beldetia.license.Licensable;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import com.google.common.annotations.Beta;

import java.util.ArrayList;

/**
 *
 * Helper class to display matching molecules of a search.
 *
 */

public class HitDisplayTool implements SearchConstants, Licensable {

    /**
     * The atom sets and the bond sets use opposite indices for the hit and non-hit parts.
     */
    public static final int HIT_ATOM_SET = 1;
    public static final int NON_HIT_ATOM_SET = 0;
    public static final int HIT_BOND_SET = 0;
    public static final int NON_HIT_BOND_SET = 1;

    private HitColoringAndAlignmentOptions options = null;
    private MolSearchOptions searchOptions = null;
    private final Standardizer standardizer;
    private Molecule query = null;
    private Molecule target;
    private Supergraph markushSupergraph;
    private int maxHitCount;

    private AbstractHitDisplayTool hitDisplayDelegate = null;

    /**
     * Constructor containing everything that is not dependent on a target.
     * @param options
     * @param searchOptions
     * @param query
     * @param standardizer if null, Standardizer("aromatize") is used.
     */
    public HitDisplayTool(HitColoringAndAlignmentOptions options,
            MolSearchOptions searchOptions, Molecule query,
            Standardizer standardizer) {
        this.options = options;
        this.searchOptions = searchOptions;
        // With no standardizer given, an aromatizing one is created for each tool.
        this.standardizer = (standardizer == null) ? new Standardizer
                ("aromatize") : standardizer;
        this.query = query;
    }

    public HitDisplayTool(HitColoringAndAlignmentOptions options,
            MolSearchOptions searchOptions, Molecule query) {
        this(options, searchOptions, query, null);
    }
  

    public Molecule getHit(Molecule target) throws SearchException,
            SupergraphException {
        setTarget(target);
        Molecule[] hits = getHits(-1);
        if (hits.length == 0) {
            return null;
        }
        return hits[0];        
    }
    
    /**
     * If markush is a supergraph, it will be used over target.
     * @param targetMol
     * @param markush
     * @param maxHitCount first hits, -1 means all
     */
    public Molecule[] getHits(Molecule targetMol,
                              Molecule markush,
                              int maxHitCount)
            throws SupergraphException, SearchException {
        setMoleculeAndMarkushTarget(targetMol, markush);
        return getHits(maxHitCount);
    }

    /**
     * Calls {@link #setMoleculeAndMarkushTarget(Molecule, Molecule) } with
     * null markush inner representation.
     */
    public void setTarget(Molecule target) {
        setMoleculeSupergraphTarget(target, null);
    }

    /**
     * Sets the sources against which the search should be made.
     * When Markush mode is intended, the molecular target should be set,
     * and markushInnerRepresentation should be set to the actual markush target.
     * The markush representation is only used if it is a {@link Supergraph}.
     *
     * @param targetMol to get hits from
     * @param markushInnerRepresentation the markush target, may be null
     */
    @Beta
    public void setMoleculeAndMarkushTarget(Molecule targetMol,
            Molecule markushInnerRepresentation) throws SupergraphException {
        // A markush argument that is not a Supergraph is ignored, and the plain target is
        // searched.
        Supergraph supergraph =
                (markushInnerRepresentation instanceof Supergraph)
                        ? (Supergraph) markushInnerRepresentation : null;        
        setMoleculeSupergraphTarget(targetMol, supergraph);        
    }

    private void setMoleculeSupergraphTarget(Molecule targetMol,
            Supergraph targetSPG) {
        // Dropping the delegate forces it to be rebuilt for the new target on the next getNextHit
        // call. This also makes getHitIndexes throw until hits are fetched again.
        hitDisplayDelegate = null;
        this.target = targetMol;
        this.markushSupergraph = targetSPG; 
    }
    
    /**
     * @param maxHitCountIn first hits to return, -1 for all
     */
    public Molecule[] getHits(int maxHitCountIn) throws SearchException,
            SupergraphException {
        // The loop below is bounded by this field. getNextHit replaces it with the delegate's
        // value, so the count passed in is not what finally limits the loop. At least one hit is
        // always requested.
        this.maxHitCount = maxHitCountIn;
        
        Molecule hit = null;
        ArrayList<Molecule> displayStructures = new ArrayList<>();
        do {
            hit = getNextHit();
            if (hit != null) {                
                displayStructures.add(hit);
            }
        } while (displayStructures.size() < maxHitCount && hit != null);
        
        return displayStructures.toArray(new Molecule[0]);        
    }
    
    public Molecule getNextHit() throws SearchException, SupergraphException {
        if (hitDisplayDelegate == null) {
        // The delegate is built lazily. It captures the options, the target and maxHitCount as
        // they are at this moment.
        hitDisplayDelegate = HitDisplayFactory.createFor(searchOptions,
                options, standardizer, query, target, null, markushSupergraph,
                maxHitCount);
        }
        assert hitDisplayDelegate != null : "hitdisplayer should always be created";
        maxHitCount = hitDisplayDelegate.getADeprecatedMaxHitCountValue();
        
        return this.hitDisplayDelegate.getNextHit();
    }
    
    public ArrayList<int[]> getHitIndexes(){
        if (hitDisplayDelegate != null){
            return hitDisplayDelegate.getHitIndexes();
        }
        // Hit indexes are only available after at least one hit has been requested for the current
        // target.
        throw new IllegalStateException("Hit should be retrieved"
                + " before calling getHitIndexes!");
    }

    @Override
    public boolean isLicensed() {
        // This tool always reports itself as licensed, and the license environment is ignored.
        return true;
    }

    @Override
    public void setLicenseEnvironment(String s) {
        // nop
    }

}
