/*
 * Removes candidate query-to-target atom pairs from a substructure search map when their
 * tetrahedral stereo parities cannot agree. Per-atom parities are read from each molecule's
 * TRANSFORMED layer, cached per molecule, and rebuilt only after a new query, a new target or a
 * change of the tautomer option. compareAllAtoms must run before refine, because its call to init
 * builds the working parity copies, the matching processor and the enhanced-stereo getters that
 * refine reads. compareAllAtoms prunes coarsely, treating ODD and EVEN alike, while refine, called
 * at each search depth with the current assignment idxAlgOnly, checks exact parities once an
 * atom's neighbours are mapped. When either molecule carries enhanced stereo labels, atoms in OR
 * or AND groups are checked together and must land in one consistent target group.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.model.ReadOnlySearchData;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStack.LayerName;
import beldetia.sss.search.molstack.MolStackMapper;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.ParityType;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Each instance keeps per-query and per-target state between calls, so one instance serves one
 * search sequence at a time.
 */
public class TetrahedralMatcher implements MoleculeMatcher {

    private int stereoSearchType;
    /**
     * Flags per SEARCH_INTERNAL atom from TautomerUtil.getCheckedRegion; only flagged atoms
     * receive a parity in getParities.
     */
    boolean[] isQAtomInCheckedRegion;
    boolean[] isTAtomInCheckedRegion;
    /**
     * Working copies cloned from the raw arrays on every init, so single-group corrections never
     * leak into the cached raw parities.
     */
    private Parity[] qParities;
    private Parity[] tParities;
    /**
     * Cached parities indexed by SEARCH_INTERNAL atom; null marks an atom with no stereo
     * information, which every check skips.
     */
    private Parity[] qRawParities;
    private Parity[] tRawParities;
    private MolStack queryMolStack;
    private MolStack targetMolStack;
    private EnhancedStereoGetter qEnhancedStereoGetter;
    private EnhancedStereoGetter tEnhancedStereoGetter;
    private TetrahedralMatchingProcessor matchingProcessor;
    /**
     * These flags drive lazy recomputation in init: clearing one forces that molecule's region and
     * parities to be rebuilt on the next compareAllAtoms.
     */
    private boolean isTargetInitialized = false;
    private boolean isQueryInitialized = false;
    private boolean stereoSearchNeeded = false;

    private MolSearchOptions searchOptions;
    private ReadOnlySearchData querySearchData;
    private ReadOnlySearchData targetSearchData;
    private boolean ignoreTautomerStereo;

    @Override
    public void setTarget(final ReadOnlySearchData targetSearchData, final MolStack targetMolStack) {
        // Only marks the target as stale; parities are computed lazily in init, so setting a
        // target costs nothing until a search runs.
        this.isTargetInitialized = false;
        this.targetSearchData = targetSearchData;
        this.targetMolStack = targetMolStack;
    }

    @Override
    public void setQuery(final ReadOnlySearchData querySearchData, final MolStack queryMolStack) {
        this.isQueryInitialized = false;
        this.querySearchData = querySearchData;
        this.queryMolStack = queryMolStack;
    }
    
    @Override
    public void setSearchOptions(final MolSearchOptions searchOptions) {
        this.searchOptions = searchOptions;
        // The checked region depends on this option, so both sides' cached parities become invalid
        // when it flips, but not when it stays the same.
        final boolean ignoreTautomerStereo = searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO;
        if (this.ignoreTautomerStereo != ignoreTautomerStereo) {
        	// TautomerSearchOption is changed, therefor queryParities and targetParities should be rebuilt.
        	isQueryInitialized = false;
        	isTargetInitialized = false;
        	this.ignoreTautomerStereo = ignoreTautomerStereo;
        }
    }

    @Override
    public boolean isSpecialQueryH(final int atomInd, final MolStack molStack) {
        // No hydrogen is treated specially by this matcher on either side.
        return false;
    }

    @Override
    public boolean isSpecialTargetH(final int atomInd, final MolStack molStack) {
        return false;
    }

    private void init() {
        this.stereoSearchType = searchOptions.getStereoSearchType();        
        if (!isQueryInitialized) {
        	// The query side is built before the target so that a query with no stereo atoms can
        	// return early without ever computing target parities.
        	this.isQAtomInCheckedRegion = TautomerUtil.getCheckedRegion(queryMolStack, ignoreTautomerStereo);
        	this.qRawParities = getParities(queryMolStack, isQAtomInCheckedRegion, querySearchData);
        	isQueryInitialized = true;
        }
        this.qParities = this.qRawParities.clone();
        // Stereo work is needed when the query holds some parity other than NONE or UNSPEC, or
        // always under exact stereo search, where a stereo-free query must still reject stereo
        // targets.
        this.stereoSearchNeeded = !hasOnlyNonStereoAtoms(this.qParities)
                || this.stereoSearchType == SearchConstants.STEREO_EXACT;

        if (!this.stereoSearchNeeded) {
            return;
        }
        
        if (!isTargetInitialized) {
        	this.isTAtomInCheckedRegion = TautomerUtil.getCheckedRegion(targetMolStack, ignoreTautomerStereo);
        	this.tRawParities = getParities(targetMolStack, this.isTAtomInCheckedRegion, targetSearchData);
        	isTargetInitialized = true;
        }
        this.tParities = this.tRawParities.clone();
        
        // Rebuilt on every init because it depends on the current stereo type, stereo model and
        // both molecules' regions.
        this.matchingProcessor = new TetrahedralMatchingProcessor(this.searchOptions.getStereoModel(), 
        		ParityMatchTable.get(this.stereoSearchType), queryMolStack, targetMolStack, isQAtomInCheckedRegion, isTAtomInCheckedRegion);

        // Getters for both sides are created whenever either molecule has a label, so enhanced
        // checks later need only test the two getters for null.
        final boolean qtHasEnhancedStereoLabel = hasEnhancedStereoLabel(queryMolStack, isQAtomInCheckedRegion, isEnantiomerStereoSearchType(), isQueryAbsStereo())
                || 	hasEnhancedStereoLabel(targetMolStack, isTAtomInCheckedRegion, isEnantiomerStereoSearchType(), isTargetAbsStereo());
        if (qtHasEnhancedStereoLabel) {
            final boolean[] qStereoCenterInfo = this.matchingProcessor.calcQueryStereoCenterInfo(qParities);
            final boolean[] tStereoCenterInfo = this.matchingProcessor.calcTargetStereoCenterInfo(tParities);
            this.qEnhancedStereoGetter = getEnhancedStereoGetter(queryMolStack, isQAtomInCheckedRegion, qStereoCenterInfo, isEnantiomerStereoSearchType(), isQueryAbsStereo());
            this.tEnhancedStereoGetter = getEnhancedStereoGetter(targetMolStack, isTAtomInCheckedRegion, tStereoCenterInfo, isEnantiomerStereoSearchType(), isTargetAbsStereo());
        } else {
            this.qEnhancedStereoGetter = null;
            this.tEnhancedStereoGetter = null;
        }
        // The query's lone-group atoms are promoted only under exact search; the target's always
        // are, so a target atom alone in its group counts as a defined centre.
        if (this.stereoSearchType == SearchConstants.STEREO_EXACT) {
            correctSingleGroupParities(this.qParities, this.qEnhancedStereoGetter);
        }
        correctSingleGroupParities(this.tParities, this.tEnhancedStereoGetter);
    }

    /**
     * Returns true only when every entry is NONE or UNSPEC; any other entry, null included, yields
     * false, and an empty array yields true.
     */
    private static boolean hasOnlyNonStereoAtoms(final Parity[] qParities) {
        for (final Parity p : qParities) {
            if (p != Parity.NONE && p != Parity.UNSPEC) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any entry other than ODD or EVEN, null included, is set to ODD when its stereo group has
     * exactly one member; with a null getter nothing changes.
     */
    private static void correctSingleGroupParities(final Parity[] parities, final EnhancedStereoGetter tEnhancedStereoGetter) {
        if (tEnhancedStereoGetter == null) {
            return;
        }
        for (int innerIndex = 0; innerIndex < parities.length; innerIndex++) {
            if (parities[innerIndex] == Parity.ODD || parities[innerIndex] == Parity.EVEN) {
                continue;
            }
            final EnhancedStereoGroup stereoGroup = tEnhancedStereoGetter.getStereoGroup(innerIndex);
            if (tEnhancedStereoGetter.getStereoGroupMembers(stereoGroup).length == 1) {
                // an atom alone in its stereo group gets a defined parity
                parities[innerIndex] = Parity.ODD;
            }
        }
    }

    private boolean isEnantiomerStereoSearchType() {
        return this.stereoSearchType == SearchConstants.STEREO_ENANTIOMER;
    }

    private boolean isQueryAbsStereo() {
        return searchOptions.isQueryAbsoluteStereo();
    }

    private boolean isTargetAbsStereo() {
        return searchOptions.isTargetAbsoluteStereo();
    }

    @Override
    public void compareAllAtoms(final SearchMap map) {
        // init runs here, so this must be the first call after any setter and before refine.
        init();
        if (!this.stereoSearchNeeded) {
            return;
        }
        // The enhanced group-type table is consulted only when both getters exist, which init
        // guarantees together or not at all.
        final EnhancedStereoMatchTable enhancedStereoMatchTable = this.qEnhancedStereoGetter != null && this.tEnhancedStereoGetter != null
                ? EnhancedStereoMatchTable.get(this.stereoSearchType)
                : null;
        for (int qIndex = 0; qIndex < this.qParities.length; qIndex++) {
            final Parity qParity = this.qParities[qIndex];
            // A null query parity gives no constraint, so every target candidate for this atom is
            // kept.
            if (qParity == null) {
                continue;
            }
            final Parity[] qParityGroup = getParityGroup(qParity);
            for (int tIndex = 0; tIndex < this.tParities.length; tIndex++) {
                if (!map.getMap(qIndex, tIndex)) {
                    continue;
                }
                final Parity tParity = this.tParities[tIndex];
                if (tParity == null) {
                    continue;
                }
                final Parity[] tParityGroup = getParityGroup(tParity);
                // Uses parity groups rather than exact parities because ligand ordering is not
                // known yet; ODD versus EVEN can flip once neighbours are mapped.
                boolean canMatch = this.matchingProcessor.canMatchApprox(qIndex, tIndex, qParityGroup, tParityGroup);
                if (canMatch && enhancedStereoMatchTable != null) {
                    canMatch = enhancedStereoMatchTable.isMatching(
                            this.qEnhancedStereoGetter.getStereoGroup(qIndex).getType(),
                            this.tEnhancedStereoGetter.getStereoGroup(tIndex).getType());
                }
                if (!canMatch) {
                    map.clearMap(qIndex, tIndex);
                }
            }
        }
    }

    /**
     * Merges ODD and EVEN into one class for the approximate check: ODD gives [ODD, EVEN], while
     * NONE gives just [NONE].
     */
    private static Parity[] getParityGroup(final Parity parity) {
        switch (parity) {
            case ODD:
            case EVEN:
                return new Parity[] { Parity.ODD, Parity.EVEN };
            default:
                return new Parity[] { parity };
        }
    }

    private static Parity[] getParities(final MolStack molStack, 
    		final boolean[] isAtomInCheckedRegion, 
    		final ReadOnlySearchData searchData) {
        // The result is indexed by SEARCH_INTERNAL atom, but the chemistry is read from the
        // TRANSFORMED layer through the mapper; atoms without a transformed counterpart stay null.
        final int count = molStack.getMolSize(LayerName.SEARCH_INTERNAL);
        final Parity[] result = new Parity[count];
        final MolStackMapper internalToTransformed = molStack.getMapper(LayerName.SEARCH_INTERNAL, LayerName.TRANSFORMED);
        final ChemicalStructure chemStructure = molStack.getMol(LayerName.TRANSFORMED);

        for (int internalIndex = 0; internalIndex < count; internalIndex++) {
            final int transformedIndex = internalToTransformed.getIndex(internalIndex);
            if (transformedIndex < 0) {
                continue;
            }
            if (isAtomInCheckedRegion[internalIndex]) {
                final int atno = chemStructure.getAtomicNumber(transformedIndex);
                final int lonePairCount = calculateLonePairCount(chemStructure, transformedIndex, atno);
                // A tetrahedral centre needs four ligands counting explicit bonds, implicit
                // hydrogens and lone pairs; for example phosphorus with three neighbours, three
                // bonds, no implicit H and one lone pair reaches four.
                final boolean hasSuitableBonds = chemStructure.getBondCount(transformedIndex) + chemStructure.getImplicitHCount(transformedIndex) + lonePairCount == 4
                		&& StructureSearchUtils.hasEnoughBondsForStereo(searchData, internalIndex);
                // Nitrogen passes even without four ligands, but fromParityInfo still receives
                // hasSuitableBonds as false, so its parity can differ from that of a full centre.
                if ((hasSuitableBonds || atno == 7)
                        && chemStructure.getLocalParity(transformedIndex).type() == ParityType.TETRAHEDRAL) {
                    // A new wrapper is built for each stereo atom to read the parity value; atoms
                    // that fail the test get NONE instead of null.
                    final MoleculeGraphWrapper moleculeGraphWrapper = new MoleculeGraphWrapper(chemStructure.asMolecule());
                    final int localParity = moleculeGraphWrapper.getLocalParity(transformedIndex).value().getInt();
                    result[internalIndex] = Parity.fromParityInfo(localParity, hasSuitableBonds);
                } else {
                    result[internalIndex] = Parity.NONE;
                }
            }
        }
        return result;
    }

	protected static int calculateLonePairCount(final ChemicalStructure chemStructure, final int transformedIndex, final int atno) {
		// Sulfur or phosphorus with exactly three neighbours counts one lone pair; every other
		// atom counts zero.
		return (atno == 16 || atno == 15) && chemStructure.getNeighbors(transformedIndex).length == 3 ? 1 : 0;
	}

    @Override
    public boolean refine(final int depth, final SearchMap map, final int[] idxAlgOnly) {
        if (!this.stereoSearchNeeded) {
            return false;
        }
        final boolean enhancedMode = this.qEnhancedStereoGetter != null && this.tEnhancedStereoGetter != null;
        boolean changed = false;

        for (int qIndex = 0; qIndex < this.qParities.length; qIndex++) {
            // Query atoms in OR or AND groups are judged only through their group, never by the
            // single-atom check below.
            if (enhancedMode) {
                final EnhancedStereoGroup.Type qType =  this.qEnhancedStereoGetter.getStereoGroup(qIndex).getType();
                if (qType == EnhancedStereoGroup.Type.OR || qType == EnhancedStereoGroup.Type.AND) {
                    if (refineEnhancedGroup(qIndex, depth, map, idxAlgOnly)) {
                        changed = true;
                    }
                    continue;
                }
            }
            if (this.qParities[qIndex] == null) {
                continue;
            }
            /*
             * If query neighbors have all been mapped, stereo constraints can be checked at the current depth
             * level.
             */
            final int[] qNeighbours = querySearchData.getNeighbors(qIndex);
            // Query atoms are mapped in index order, so depth - 1 is the newest mapped index; when
            // it equals the highest neighbour index, all neighbours are mapped and the check runs
            // exactly once, at that depth. An atom with no neighbours gives -1 and is checked at
            // depth 0.
            if (depth - 1 == max(qNeighbours)) {
                for (int tIndex = 0; tIndex < this.tParities.length; tIndex++) {
                    if (!map.getMap(qIndex, tIndex)) {
                        continue;
                    }
                    if (this.tParities[tIndex] == null) {
                        continue;
                    }
                    if (!canMatch(qIndex, tIndex, qNeighbours, false, idxAlgOnly)) {
                        map.clearMap(qIndex, tIndex);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private int max(final int[] array) {
        // Returns -1 for an empty array, since Ints.max rejects empty input.
        return array.length == 0 ? -1 : Ints.max(array);
    }

    /**
     * reverse inverts the query parity so that callers can test the mirror configuration of a
     * whole group.
     */
    private boolean canMatch(final int qIndex, final int tIndex, final int[] qNeighbours, final boolean reverse, final int[] idxAlgOnly) {
        int[] tNeighbours = new int[qNeighbours.length];
        for (int i = 0; i < qNeighbours.length; i++) {
            // Target neighbours are the images of the query neighbours under idxAlgOnly, kept in
            // query order so both lists describe the same ligand sequence.
            tNeighbours[i] = idxAlgOnly[qNeighbours[i]];
        }
        tNeighbours = addMissingTargetAtom(tNeighbours, tIndex); 
        Parity qParity = this.qParities[qIndex];
        if (reverse) {
            qParity = qParity.getOpposite();
        }
        Parity tParity = this.tParities[tIndex];

        // ODD and EVEN depend on the numbering of ligands, so when the two ordered ligand lists
        // fall in different permutation classes the target parity is flipped before comparing;
        // lists longer than four skip this step.
        if (qParity.isLigandNumberingDependent() && tParity.isLigandNumberingDependent() && qNeighbours.length <= 4
                && tNeighbours.length <= 4) {
            if (!isSameParityClass(qNeighbours, this.queryMolStack, tNeighbours, this.targetMolStack)) {
                tParity = tParity.getOpposite();
            }
        }
        return this.matchingProcessor.getMatching(qIndex, tIndex, qParity, tParity);
    }
    
    /**
     * Pads the mapped target neighbours with the target atom's unmapped neighbours in their listed
     * order; for example mapped [5, 2] with neighbours [2, 5, 9] gives [5, 2, 9]. The result is
     * longer than four when the target atom has more neighbours.
     */
    private int[] addMissingTargetAtom(int[] tNeighbours, int tIndex) {
    	if (tNeighbours.length == 4) {
    		return tNeighbours;
    	}
        final IntVector allNeighbours = new IntVector(targetSearchData.getNeighbors(tIndex));
        final IntVector extendedNeighbours = new IntVector(4);
        for (int tn : tNeighbours) {
        	extendedNeighbours.add(tn);
        	allNeighbours.removeElement(tn);
        }
        for (int rest : allNeighbours.toArray()) {
        	extendedNeighbours.add(rest);
        }
        return extendedNeighbours.toArray();
	}

	private boolean refineEnhancedGroup(final int qIndex, final int depth, final SearchMap map, final int[] idxAlgOnly) {
        // depth - 1 is the index of the latest mapped query atom, matching the convention used in
        // refine.
        final int currentIndex = depth - 1;
        if (qIndex > currentIndex) {
            // group is not fully mapped 
            return false;
        }
        boolean changed = false;
        final EnhancedStereoGroup qGroup = qEnhancedStereoGetter.getStereoGroup(qIndex);
        final int[] qGroupIndexes = qEnhancedStereoGetter.getStereoGroupMembers(qGroup);
        // Sorting puts the highest member last, so the group is handled once, through its last
        // member.
        Arrays.sort(qGroupIndexes);

        final int maxGroupIndex = qGroupIndexes[qGroupIndexes.length - 1];
        if (qIndex != maxGroupIndex) {
            // we are not on the last group member 
            return false;
        }
        // Group membership in the target is checked at the depth where the last member is mapped.
        if (maxGroupIndex == currentIndex 
        		&& refineByTargetGroup(currentIndex, qGroupIndexes, map)) {
        	changed = true;
        }

     // if all neighbours are mapped
        final Integer[] qGroupNeighbourhoodIndexes =  getQueryNeighbourhood(qGroupIndexes);
        Arrays.sort(qGroupNeighbourhoodIndexes);
        final int maxGroupNeighbourhoodIndex = qGroupNeighbourhoodIndexes[qGroupNeighbourhoodIndexes.length -1];
        if (maxGroupNeighbourhoodIndex == currentIndex
        		&& refineAsGroup(currentIndex, qGroupIndexes, map, idxAlgOnly)) {
        	changed = true;
        }
        return changed;
    }

    private boolean refineAsGroup(final int qIndex, final int[] qIndexes, final SearchMap map,  final int[] idxAlgOnly) {
        // getTargetIndex returns -1 unless the atom has exactly one remaining candidate, so only
        // fixed assignments are checked.
        int tIndex = getTargetIndex(qIndex, map);
        if (map.getMap(qIndex, tIndex)) {
        	int[] tIndexes = getTargetIndexes(qIndexes, map);
        	// A group matches if all members agree with their parities as given, or all agree with
        	// the query parities inverted; both absolute configurations of the group are accepted,
        	// but a mix of the two is rejected.
        	if (!isMatching(qIndexes, tIndexes, false, idxAlgOnly)
                    && !isMatching(qIndexes, tIndexes, true, idxAlgOnly)) {
                map.clearMap(qIndex, tIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * All members must pass with the same reverse setting; members with no parity on either side
     * are skipped and do not fail the group.
     */
    private boolean isMatching(final int[] qIndexes, final int[] tIndexes, final boolean reverse, final int[] idxAlgOnly) {
    	for (int i = 0; i < qIndexes.length; i++) {
            final int qIndex = qIndexes[i];
            if (this.qParities[qIndex] == null) {
                // atom has no parity to check
                continue;
            }
            final int tIndex = tIndexes[i];
            if (this.tParities[tIndex] == null) {
         	   // atom has no parity to check
         	   continue;
            }
            final int[] qNeighbours = this.querySearchData.getNeighbors(qIndex);
            if (!canMatch(qIndex, tIndex, qNeighbours, reverse, idxAlgOnly)) {
                return false;
            }
        }
        return true;
    }

	private boolean refineByTargetGroup(final int qIndex, final int[] qIndexes, final SearchMap map) {
        int tIndex = getTargetIndex(qIndex, map);
        if (map.getMap(qIndex, tIndex)) {
        	// Target images of all group members; the assert relies on the first member already
        	// having a single image.
        	int[] tIndexes = getTargetIndexes(qIndexes, map);
        	assert (tIndexes[0] != -1);
        	// Target atoms in NONE groups impose no group constraint, so they are dropped; if all
        	// drop out the group is accepted.
        	IntVector tIndexesWithOutNone = removeNONEGroupType(tIndexes);
        	if(tIndexesWithOutNone.size() == 0) {
        		return false;
        	}
        	EnhancedStereoGroup tGroup = this.tEnhancedStereoGetter.getStereoGroup(tIndexesWithOutNone.get(0));
        	// Under exact search the target group must lie wholly inside the hit: a target OR
        	// group of three atoms matched by only two query members is rejected.
        	if (searchOptions.getStereoSearchType() == SearchConstants.STEREO_EXACT) {
        		if (!allTargetGroupMembersBelongToHit(tIndexes, tGroup)) {
        			map.clearMap(qIndex, tIndex);
        			return true;
        		}
        	} 
        	
            // All remaining images must share the target group of the first; for example, query OR
            // members mapped to target atoms in two different OR groups clear the pair.
            for (int i = 1; i < tIndexesWithOutNone.size(); i++) {
     		   assert(tIndexesWithOutNone.get(i) != -1);
    		   EnhancedStereoGroup tGroupCurrent = this.tEnhancedStereoGetter.getStereoGroup(tIndexesWithOutNone.get(i));
    		   if (!tGroupCurrent.equals(tGroup)) {
    			   map.clearMap(qIndex, tIndex);
                   return true;
              }
            }
        }
        return false;
    }

	/**
	 * NONE and ABS groups accept any hit; other groups need every member among the mapped target
	 * indexes.
	 */
	private boolean allTargetGroupMembersBelongToHit(final int[] tIndexes, final EnhancedStereoGroup tGroup) {
		if(tGroup.getType() == EnhancedStereoGroup.Type.NONE 
				|| tGroup.getType() == EnhancedStereoGroup.Type.ABS) { 
			return true;
		}
		int[] stereoGroupMembers = this.tEnhancedStereoGetter.getStereoGroupMembers(tGroup);
		for (int groupMember : stereoGroupMembers) {
			if(!Ints.contains(tIndexes, groupMember)) {
				return false;
			}
		}
		return true;
	}

	private IntVector removeNONEGroupType(final int[] tIndexes) {
		IntVector result = new IntVector(tIndexes.length);
		for (int targetIndex : tIndexes) {
			if (this.tEnhancedStereoGetter.getStereoGroup(targetIndex).getType() != EnhancedStereoGroup.Type.NONE) {
				result.add(targetIndex);
			}
		}
		return result;
	}

	/**
	 * Entries are -1 for query atoms with no candidate or more than one.
	 */
	private int[] getTargetIndexes(final int[] qIndexes, final ReadOnlySearchMap map) {
    	int[] tIndexes = new int[qIndexes.length];
    	for (int i = 0; i < tIndexes.length; i++) {
    		tIndexes[i] = getTargetIndex(qIndexes[i], map);
    	}
    	return tIndexes;
	}

	/**
	 * Scans the query atom's row over all target atoms and returns the single set column, or -1
	 * when there is none or more than one.
	 */
	private int getTargetIndex(final int qIndex, final ReadOnlySearchMap map) {
		int size = this.targetMolStack.getMolSize(LayerName.SEARCH_INTERNAL);
		int tIndex = -1;
		for (int i = 0; i < size; i++) {
            if (map.getMap(qIndex, i)) {
            	if (tIndex != -1) {
            		// we only handle atoms mapped to one target atom
            		return -1;
            	}
            	tIndex = i;
            }
        }
		return tIndex;
	}

	private Integer[] getQueryNeighbourhood(final int[] qIndexes) {
    	// The set removes duplicates, because neighbouring group members share atoms; its order is
    	// arbitrary, so the caller sorts the result.
    	HashSet<Integer> neighbourhood = new HashSet<Integer>();
    	for (int qIndex : qIndexes) {
    		neighbourhood.add(qIndex);
    		int[] neighbours = this.querySearchData.getNeighbors(qIndex);
    		for (int neighbour : neighbours) {
    			neighbourhood.add(neighbour);
    		}
    	}
    	return neighbourhood.toArray(new Integer[neighbourhood.size()]);
    }

    /**
     * Both ligand lists are converted to TRANSFORMED indexes, since MolAtom.isSameParityClass
     * works on that layer.
     */
    private boolean isSameParityClass(final int[] qNeighbours, final MolStack qMolStack, final int[] tNeighbours, final MolStack tMolStack) {
        final int[] q = getTransformedIndexes(qNeighbours, qMolStack, this.querySearchData);
        final int[] t = getTransformedIndexes(tNeighbours, tMolStack, this.targetSearchData);
        return MolAtom.isSameParityClass(q[0], q[1], q[2], q[3], 
              	  					   t[0], t[1], t[2], t[3]);
    }

    private static int[] getTransformedIndexes(final int[] indexes, 
    										   final MolStack molStack, 
    										   final ReadOnlySearchData searchData) {
    	assert (indexes.length <= 4);
        final MolStackMapper internalToTransformed = molStack.getMapper(LayerName.SEARCH_INTERNAL, LayerName.TRANSFORMED);
        // Unused slots, atoms with no transformed counterpart and plain hydrogens all keep
        // Integer.MAX_VALUE; for example neighbours [4, 9] give [t4, t9, MAX, MAX].
        final int[] result = ArrayTools.createArray(4, Integer.MAX_VALUE);
        for (int i = 0; i < indexes.length; i++) {
            final int transformedIndex = internalToTransformed.getIndex(indexes[i]);
            // if transformedIndex == -1 the index is not exists
            if (transformedIndex != -1 && !StructureSearchUtils.isPlainH(searchData, indexes[i])) {
            	result[i] = transformedIndex;
            }
        }
        return result;
    }

    private static boolean hasEnhancedStereoLabel(final MolStack molStack, 
    											  final boolean[] isAtomInCheckedRegion, 
    									          final boolean isEnantiomerStereoSearchType, 
    									          final boolean isMolAbsolutStereoOption) {
        // Tests only atoms inside the checked region, with the stereo type and the absolute-stereo
        // option passed through.
        return EnhancedStereoDataContainer.hasEnhancedStereoLabel(molStack, isAtomInCheckedRegion, isEnantiomerStereoSearchType, isMolAbsolutStereoOption);
    }

    private static EnhancedStereoGetter getEnhancedStereoGetter(final MolStack molStack, 
    		                                                    final boolean[] isAtomInCheckedRegion, 
    		                                                    final boolean[] isStereoCenter, 
    		                                                    final boolean isEnantiomerStereoSearchType, 
    		                                                    final boolean isMolAbsStereo) {
        // isStereoCenter comes from the matching processor, so init must build the processor
        // before calling this.
        return new EnhancedStereoDataContainer(molStack, isAtomInCheckedRegion, isStereoCenter, isEnantiomerStereoSearchType, isMolAbsStereo);
    }
}
