package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyGroup;
import beldetia.sss.search.HomologySGSearch;

/**
 * Handles homology group: HETERO_MONO_ALICYCLYL
 */
class HeteromonoalicyclylMatcher extends HomologyRingMatcher {


	HeteromonoalicyclylMatcher(int hgIdx, HomologySGSearch hSearch, boolean isQuery) {
		super(hgIdx, hSearch, isQuery);
		
		homologyType = HomologyGroup.HETERO_MONO_ALICYCLYL.ordinal();
		init();
	}

	
	@Override
	protected void init() {
		// These flags must be set before the multiOptional test below reads ligandOnOptional, so
		// that test always sees false and multiOptional ends up false.
		canBeFused = false;
		ligandOnOptional = false;
		
		if(completeHG && ligandOnOptional) {
			multiOptional = true;
		} else {
			multiOptional = false;
		}
		
		if (!completeHG) {
			// Only incomplete groups defer critical-part discovery (lazyInit) and allow ligands on
			// optional parts.
			ligandOnOptional = true;
			lazyInit = true;
		} else {
			lazyInit = false;
		}
		
		canAlkylSubstitute = false;
	}

	
	@Override
	public boolean isInitialAtom(int atomNum, int atomIdx) {
		if(!isAcceptedHeteroAtomType(atomNum)) { return false; }
		
		if(!super.isInitialAtom(atomNum, atomIdx)) { return false; }

		// Atoms outside any ring are rejected for a complete group unless carbon or hydrogen; for
		// an incomplete group they survive when isPossibleRingAtom leaves room for ring bonds.
		int ringBNum = homologySGSearch.countRingBonds(atomIdx, isQuery, getHomologySgSearchData());
		if(completeHG && ringBNum == 0 && 
				atomNum != 6 && atomNum != 1) {
			return false;
		}
		if(!completeHG && ringBNum == 0 && 
				atomNum != 6 && atomNum != 1 &&
				!isPossibleRingAtom(atomIdx, atomNum)) {
			return false;
		}

		// Any aromatic bond on the atom excludes it, since this group takes only aliphatic rings.
		return !hasAromaticBond(atomIdx, false);
	}


	/**
	 * is the actual ring correct for this group: it must pass the common ring checks
	 * and be aliphatic and contain hetero atoms.
	 *
	 * @param ringIndex the index of ring (from homogySGSearch)
	 * @return true if this type of ring is good for HomologyGroup
	 */
	@Override
	protected boolean isRingTypeOK(int ringIndex) {
		if(!super.isRingTypeOK(ringIndex)) { return false;}
		boolean res = getHomologySgSearchData().getHomologyRingClassifier().getAliphatic(ringIndex) &&
					  getHomologySgSearchData().getHomologyRingClassifier().getHetero(ringIndex);
	
		return res;
	}
}
