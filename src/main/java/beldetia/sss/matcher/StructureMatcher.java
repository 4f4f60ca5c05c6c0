package beldetia.sss.matcher;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.transformation.Transformer;

import java.util.Hashtable;

/**
 * Searches a query structure in a target structure.
 */
public interface StructureMatcher {

    void setQuery(Molecule query);

    /** Sets the query; the excluded atoms (may be null) take no part in the search. */
    void setQuery(Molecule query, int[] excludedQueryAtoms);

    void setTarget(Molecule target);

    /**
     * Excluded target atoms work as in the ChemicalStructure variant: they cannot be matched, and
     * the array may be null.
     */
    void setTarget(Molecule target, int[] excludedTargetAtoms);

    /** Sets the target; the excluded atoms (may be null) cannot be matched. */
    void setTarget(ChemicalStructure target, int[] excludedTargetAtoms);

    /** Sets a transformer applied to the query and the target before the search. */
    void setTransformer(Transformer transformer);

    /** Forces the query atom to match the target atom. */
    void addMatch(int queryAtomIndex, int targetAtomIndex);

    /** Removes the forced atom pairs. */
    void clearMatch();

    /**
     * Throws SearchException rather than returning false when the search itself fails.
     */
    boolean isMatching() throws SearchException;

    SearchHit findFirstHit() throws SearchException;

    /**
     * Continues the enumeration that findFirstHit started on the same query and target.
     */
    SearchHit findNextHit() throws SearchException;

    /** The query as prepared for the search. */
    Molecule getMatchingQuery();

    /** The target as prepared for the search. */
    Molecule getMatchingTarget();

    /** Stops a running search from another thread. */
    void stop();

    void setLicenseEnvironment(String env);

    /** If false, the target is never treated as a Markush structure. */
    void setOrigTargetMayBeMarkush(boolean b);

    /** If true, the order of undefined R-groups is kept. */
    void setKeepUndefRgroupOrder(boolean b);

    /** The stereo descriptors the matching of the given hit depends on. */
    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit);
}
