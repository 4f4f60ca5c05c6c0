/*
 * Finds and maintains the ring-based parts of a homology group match: findCriticals walks the
 * atoms given by getAtomCount(!isQuery), turns each acceptable ring into one critical part and
 * clears the mappings of rings that fail. The flags canBeFused, aromatic and canAlkylSubstitute
 * are set by subclasses (HeteromonoalicyclylMatcher turns fusing and alkyl substitution off in
 * init) and steer isInitialAtom, clearRing and the aryl substitution checks. When completeHG is
 * false, add pulls a whole ring into the match and isExpansionBond allows every bond. For aromatic
 * groups, prohibitMatching and checkArylSubstitution clear or prohibit atoms so that substituents
 * stay attached through aromatic bonds.
 */
package beldetia.sss.search.homology;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyPropertyChecker;
import beldetia.enumeration.homology.HomologyRingClassifier;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

/**
 * An abstract class to provide common implementations which may need for ring motifs.
 */
public abstract class HomologyRingMatcher extends HomologyMatcher {


	// these are for rules:
	boolean canBeFused = true;
	boolean aromatic = false;
	boolean canAlkylSubstitute = true;


	
	protected HomologyRingMatcher(int hgIndex, HomologySGSearch searchObj, boolean isQuery) {
		super(hgIndex, searchObj, isQuery);
	}

	

	@Override
	protected void findCriticals() {
		// With lazyInit set, no critical parts are built here; HeteromonoalicyclylMatcher sets it
		// whenever completeHG is false.
		if(lazyInit) {
			return;
		}
		
		int atom1Len = homologySGSearch.getAtomCount(!isQuery);
		
		
	    // Atoms of a ring already made critical are marked here, so a six-membered ring on atoms 0
	    // to 5 is added once, from atom 0, and atoms 1 to 5 are skipped.
	    boolean[] checkedAtoms = ArrayTools.createArray(atom1Len, false);
		for (int i = 0; i < atom1Len; i++) {
			if (checkedAtoms[i] || !isHgMappable(i)) {
				continue;
			}
			
			int ringIndex = homologySGSearch.getRingIndex(i, !isQuery, getHomologySgSearchData());
			// An atom in no ring becomes a single-atom critical part only if isMatchingOnSameHg
			// accepts it.
			if (ringIndex < 0) {
				if(isMatchingOnSameHg(i)) {
					int[] crit = new int[]{ i };
					addNewCritical(crit);		
				}
				continue;
			}
			// A ring is dropped either for its type or because one of its atoms cannot be mapped;
			// the mapping check runs only when the type passes.
			boolean removeRingAtoms = !isRingTypeOK(ringIndex);
			int[] ringAtoms = homologySGSearch.getRing(ringIndex, !isQuery, getHomologySgSearchData());
			if (!removeRingAtoms) { removeRingAtoms = !isRingHGMappable(ringAtoms);	}
			if (removeRingAtoms) {
				clearRing(ringAtoms);
				continue;
			}
			addNewCritical(ringAtoms);
			
			for (int j = 0; j < ringAtoms.length; j++) {
				checkedAtoms[ringAtoms[j]] = true;
			}
		}
	}
	
	
	protected boolean isRingHGMappable(int[] ringAtoms) {
		for (int j = 0; j < ringAtoms.length; j++) {
			if (!isHgMappable(ringAtoms[j])) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * is the actual ring correct based on fused state, carbon content and the
	 * homology properties of the ring.
	 *
	 * @param ringIndex the index of ring (from homogySGSearch)
	 * @return true if this type of ring is good for HomologyGroup
	 */
	protected boolean isRingTypeOK(int ringIndex) {
		// Checks run in order fused state, carbon count, then homology properties; a ring with no
		// carbon atom is rejected whatever its properties.
		if(!this.canBeFused && getHomologySgSearchData().getHomologyRingClassifier().getFused(ringIndex)) {
			return false;
		}
		if(getHomologySgSearchData().getHomologyRingClassifier().getAtomNumber(ringIndex, 6) == 0) {
			return false;
		}
		if(!isHomologyPropOK(ringIndex)) { 
			return false; 
		}
		return true;
	}



	private boolean isHomologyPropOK(int ringIndex) {
		HomologyRingClassifier homologyRingClassifier = getHomologySgSearchData().getHomologyRingClassifier();
		// All three property checks must pass; the first one that fails returns false.
		if(!HomologyPropertyChecker.isRingPropOK(homologyProperties, homologyRingClassifier, ringIndex)) {
			return false;
		}
		if(!HomologyPropertyChecker.isDTCountOK(homologyProperties, homologyRingClassifier, ringIndex, false)) { 
			return false; 
		}
		if(!HomologyPropertyChecker.isTextNoteOK(homologyProperties, homologyRingClassifier, ringIndex, HomologyPropertyChecker.CONTAINS_CHECKER)) {
			return false;
		}
		return true;
	}

	

	
	
	/** 
	 * add this atom to the SG. if necessary all of the other atoms of the 
	 * actual ring too. 
	 *     
	 */
	@Override
	public void add(int q) {
		if (completeHG) {
			super.add(q);
			return;
		}

		int ringIdx = homologySGSearch.getRingIndex(q, !isQuery, getHomologySgSearchData());
		if (ringIdx >= 0) {
			int[] ringAtoms = homologySGSearch.getRing(ringIdx, !isQuery, getHomologySgSearchData());
			// A wrong ring clears only q and still counts it in atomsAdded, without calling
			// super.add.
			boolean needToStepBack = !isRingTypeOK(ringIdx) || !isRingHGMappable(ringAtoms);
			if (needToStepBack) {
				clearHGMap(q);
				atomsAdded++;
				return;
			}
			// The loop stops at the first ring atom already matched, so ring atoms after it keep
			// their mapping options.
			for (int i = 0; (i < ringAtoms.length) && 
		         		 !homologySGSearch.isAtomAlreadyMatched(ringAtoms[i], isQuery); i++) {
				allowOnlyHGMap(ringAtoms[i]);
			}
		}

		super.add(q);
	}
	

	
	
	@Override
	protected boolean isOutWardConnection(int parent, int currAtom, int c) {
		if (completeHG) {
			return super.isOutWardConnection(parent, currAtom, c);
		}
		
		// A connection inside the same critical part is never outward; otherwise it is outward
		// when the atom cannot be mapped, is not an expansion bond, or belongs to a different
		// critical part.
		int critInd = getCritical(currAtom);
		if(critInd == c) {
			return false;
		}

		boolean res = !isHgMappable(currAtom) || !isExpansionBond(parent, currAtom);
		res = res || ((critInd != c) && critInd > -1);
		return res;
	}



	
	protected boolean isPossibleRingAtom(int atomIdx, int atomNum) {
		int bondNum = homologySGSearch.getBondCount(atomIdx, !isQuery);
		int heavyConnNum = 0;
		int bindingElectrons = 0;
		boolean dontCheck = false;
		// Bond orders up to triple are summed and non-hydrogen neighbours counted; any higher bond
		// type skips the valence test.
		for (int i = 0; i < bondNum; i++) {
			int otNum = homologySGSearch.getAtomTypeMatched(homologySGSearch.getNeighbours(atomIdx, !isQuery)[i], !isQuery);
			int bt = homologySGSearch.getBondType(atomIdx, i, !isQuery); 
			if(bt > 3) { // bond types above triple are not counted here
				dontCheck = true;
			} else {
				bindingElectrons += bt;
			}
			
			if (otNum != 1) { heavyConnNum++; }
		}		

		if(heavyConnNum <= 1 && !dontCheck) { // at most one heavy neighbour: check if the valence leaves room for ring bonds
			int columnNum = PeriodicSystem.getColumn(atomNum);
			// With at most one heavy neighbour, column plus bond orders may not exceed 17: a
			// column of 16 with one single bond gives 17 and passes, a double bond gives 18 and
			// fails.
			if (columnNum + bindingElectrons > 17) { return false; }
		}
		return true;
	}

	
	
	@Override
	protected boolean isExpansionBond(int parent, int currAtom) {
		if (completeHG) { return super.isExpansionBond(parent, currAtom); }

	// all atoms which lacks critical part at the start can be expanded, 
	// which can be attached to ring (possibly) 
	
		return true; 
	}

	
	@Override
	public boolean isInitialAtom(int atomNum, int atomIdx) {
		// Ring bonds are counted on the isQuery side; a non-hydrogen atom of a complete group that
		// cannot be alkyl-substituted needs at least two ring bonds to start a match.
		int ringBNum = homologySGSearch.countRingBonds(atomIdx, isQuery, getHomologySgSearchData());
		if(!canAlkylSubstitute && completeHG && atomNum != 1 && ringBNum < 2) {
			return false;
		}
		if(!canBeFused) {
			// Unfusable groups reject atoms with more than two ring bonds, and aromatic ones also
			// need an aromatic bond on a ring atom.
			if(ringBNum > 2) { return false; }
			if(aromatic && ringBNum > 0 && !hasAromaticBond(atomIdx, true)) { return false; }
		}	
		
		return super.isInitialAtom(atomNum, atomIdx);
	}
	


	/**
	 * Building up the base of a structure. This could be a full original structure for matching 
	 * or some motif in predefined homologyGroups.   
	 */
	@Override
	public void buildUpStructures() {
		super.buildUpStructures();
		
		if(aromatic) {
			checkArylSubstitution();
		}
	}

	

	/** expands the given critical part and, for aromatic lazy groups, re-checks aryl substitution.
	 * @param i index of the critical part
	 */		
	@Override
	protected void expandCritical(int i) {
		super.expandCritical(i);
		
		// Lazy aromatic groups repeat the check after each expansion, since expanding changes the
		// border atoms.
		if(aromatic && lazyInit) {
			checkArylSubstitution();
		}
	}
	
	
	
	private void checkArylSubstitution() {
		if(!aromatic || borderAtoms == null) { return; }

		for(int crit = 0; crit < borderAtoms.length; ++crit) {
			for(int borderAtom : borderAtoms[crit]) {
				if (completeHG) {
					// Negative border entries encode atom -b-1, so -4 means atom 3; in complete
					// mode any non-negative entry, or a non-aromatic atom not matched on the same
					// group, clears the whole critical part.
					if(borderAtom >= 0 || (!hasAromaticBond(-borderAtom - 1, true) && !isMatchingOnSameHg(-borderAtom - 1))) {
						clearCriticalAndOptional(crit);
						break;
					}
				} else {
					borderAtom = borderAtom >= 0? borderAtom : (-borderAtom - 1);
					// In lazy mode each border atom with more than one bond and no aromatic bond
					// is prohibited.
					if(homologySGSearch.getBondCount(borderAtom, !isQuery) > 1 && !hasAromaticBond(borderAtom, true)) {
						prohibitMatching(borderAtom);
					}
				}
			}
		}
	}
	

	@Override
	public void prohibitMatching(int q) {
		super.prohibitMatching(q);
		
		if(aromatic) {
			int[] opts = getAllOptional(q);
			if(opts.length > 0) {
				// The first optional entry is taken as the critical part index; in lazy mode
				// prohibition moves along the path, one neighbour per recursive call, until an
				// atom has one bond or an aromatic bond.
				int critPart = opts[0];
				int[] pathToCrit = getPathToCrit(critPart, q);
				if (completeHG) {
					int critAtom = -pathToCrit[pathToCrit.length - 1] - 1;
					if(!hasAromaticBond(critAtom, true)) {
						clearCriticalAndOptional(critPart);
					}		
				} else {
					if(pathToCrit.length > 1) {
						int neighIdx = pathToCrit[1] >= 0 ? pathToCrit[1] : (-pathToCrit[1] - 1);
						if(homologySGSearch.getBondCount(neighIdx, !isQuery) > 1 && 
								!hasAromaticBond(neighIdx, true)) {
							prohibitMatching(neighIdx);
						}
					}
				}
			}
			
		}
	}
	
	@Override
	void clearCriticalAndOptional(int c) {
		clearRing(criticalParts[c]);
		for(int oAtom=0; oAtom < optionalParts[c].length; ++oAtom) {
			clearHGMap(optionalParts[c][oAtom]);
		}
	}
	
	
	private void clearRing(int[] ringAtoms) {
		IntVector spiroAtoms = new IntVector();
		for(int rInd= 0; rInd < ringAtoms.length; ++rInd) {
			int cAtom = ringAtoms[rInd];
			// In fusable groups atoms with four ring bonds are cleared only after the rest of the
			// ring, and stay mapped when at least two neighbours are still mappable.
			if(canBeFused && 
				homologySGSearch.countRingBonds(cAtom, isQuery, getHomologySgSearchData()) == 4) {
				spiroAtoms.add(cAtom);
			} else {
				clearHGMap(cAtom);
			}
		}
		
		while(spiroAtoms.size() > 0) {
			int spiroAtom = spiroAtoms.removeLast();
			int numOfmatchable = 0;
			int[] neigh = homologySGSearch.getNeighbours(spiroAtom, !isQuery);
			for(int n : neigh) {
				if(isHgMappable(n)) {
					++numOfmatchable;
				}
			}
			if(numOfmatchable < 2) {
				clearHGMap(spiroAtom);
			}
		}
	}
}
