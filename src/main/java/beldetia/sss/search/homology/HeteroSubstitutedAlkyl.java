package beldetia.sss.search.homology;

import beldetia.common.util.IntRange;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyProperties;
import beldetia.sss.search.HomologySGSearch;

/**
 * Handles homology group: HETERO_SUBSTITUTED_ALKYL
 */
public class HeteroSubstitutedAlkyl extends AlkylMatcher {

	HeteroSubstitutedAlkyl(int hgIdx, HomologySGSearch so, boolean isQuery) {
		super(hgIdx, so, isQuery);
		homologyType = HomologyGroup.HETERO_SUBSTITUTED_ALKYL.ordinal();
	}

	@Override
	public boolean isInitialAtom(int atomNum, int atomIdx) {
		if(!isAtomTypeConsistentWithProperties(atomNum)) {
			return false;
		}
		
		// Hydrogen neighbours (matched type 1) are dropped, so a heteroatom bonded to one heavy
		// atom plus any number of hydrogens still counts as terminal.
		int[] hngb = getHeavyNeighbours(atomIdx);
		// a non-carbonic atom with a single heavy neighbour is judged by that neighbour
		if(!HomologyMatcher.isAcceptedCarbonicAtomType(atomNum) && hngb.length == 1) {
			int nidx = hngb[0];
			return super.isInitialAtom(homologySGSearch.getAtomTypeMatched(nidx, !isQuery), nidx);
		}
		return super.isInitialAtom(atomNum, atomIdx);
	}
	
	private int[] getHeavyNeighbours(int atomIdx) {
		int[] nbs = homologySGSearch.getNeighbours(atomIdx, !isQuery);		
		IntVector hnb = new IntVector(nbs.length);
		for (int nb : nbs) {
			// Neighbours and atom types are read from the opposite side (!isQuery) of the search,
			// the same side the atom index belongs to.
			if(homologySGSearch.getAtomTypeMatched(nb, !isQuery) != 1) {
				hnb.add(nb);
			}
		}
		return hnb.toArray();
	}

	/** checks known properties and rejects limited non-zero upper bounds
	 * @param prop all properties for this homology group
	 ***/
	@Override
	protected void setProperties(HomologyProperties prop) {
		for(Integer i : prop.getAtomTypesWithSpecificConstraint()) {
			checkUpperBound(prop.getAtomTypeConstraint(i));
		}
		checkUpperBound(prop.getNumberOfUndefinedHeteroAtoms());
		checkUpperBound(prop.getNumberOfHalogens());
	
		super.setProperties(prop);
	}
	
	/**
	 * A null range passes; an upper bound of exactly 0 or the unbounded Integer.MAX_VALUE passes;
	 * any other maximum, such as 2, throws IllegalArgumentException.
	 */
	void checkUpperBound(IntRange r) {
		if(r != null) {
			int ub = r.max();
			if(ub != 0 && ub != Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Hetero substituted alkyl with properties specifying non-zero and limited upper-bound is not supported.");
			}
		}
	}

		
	/**
	 * check if the structure fulfills every requirement which need to be checked
	 * before producing the results.
	 *
	 * @return true if this is valid conformer of the homologyGroup  
	 */
	@Override
	public boolean finalCheck() {
	    if(!containsHeteroAtom()) {
	    	return false;
	    }
	    return super.finalCheck();
	}
	
	private boolean containsHeteroAtom() {
		boolean foundHeteroAtom = false;
	    // Stops at the first mapped atom that is neither carbon (6) nor hydrogen (1); returns
	    // false when no atom is mapped to this group.
	    for(int i=0; i < homologySGSearch.getAtomCount(!isQuery) && !foundHeteroAtom; ++i) {
	    	if(homologySGSearch.getMapToHomology(i, hgIndex, isQuery)) {
		    	int atomType = homologySGSearch.getAtomTypeMatched(i, !isQuery);
		    	if(atomType != 6 && atomType != 1) {
		    		return true;
		    	}
	    	}
	    }
	    return false;
	}
	

}
