/*
 * Produces display copies of a molecule, one per getNextHit call, with the atoms of the next hit
 * colored and optionally aligned to the query. The constructor clones both inputs and builds a
 * SearchEnumerator over the query. In superstructure mode it uses the target instead, because the
 * roles swap. It standardizes the searched molecule, keeps its new-to-old atom mapping, and gives
 * that molecule to a QueryEnumerantHitIterator. getNextHit walks enumerants and their hits in
 * order. It maps each hit back to original atom numbering, records it in hitIndexes, then cleans,
 * colors and prunes the display copy.
 */
package beldetia.hitdisplay;

import beldetia.calculations.clean.Cleaner;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.hitdisplay.pipeline.SgroupExpander;
import beldetia.marvin.util.CleanUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolAligner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

class HitDisplayToolWithGraphSearchNotMarkush extends AbstractHitDisplayTool {

	private int searchType = 0;

	private SearchEnumerator enumerator;

	private final AlignmentMode alignmentMode;

	private final int maxHitCount;

	private final Molecule query;

	/**
	 * Unstandardized clone kept in original atom order. Each call works on a fresh copy of it, so
	 * coloring from an earlier call never carries over.
	 */
	private final Molecule targetForDisplayOrig;

	/**
	 * Set when the current enumerant has no hits left, so the next one must be fetched before
	 * searching again.
	 */
	private boolean getNextEnumeration = true;

	private QueryEnumerantHitIterator iterator;

	private Molecule queryForGraphSearch;

	/**
	 * Standardizer mapping from standardized atom indexes back to indexes in the original
	 * molecule.
	 */
	private int[] standOrder;

	private HitColoringAndAlignmentOptions displayOptions;

	/**
	 * Set when maxHitCount is -1. In ROTATE mode the hit with the lowest alignment error is then
	 * chosen.
	 */
	private boolean bestFit = false;


	public HitDisplayToolWithGraphSearchNotMarkush(SearchOptions searchOptions,
												   HitColoringAndAlignmentOptions hitOptions,
												   AlignmentMode alignmentMode,
												   Standardizer standardizer,
												   Molecule query,
												   Molecule target,
												   int maxHitCount) throws SearchException {
		super(standardizer);
		assert standardizer != null;

		setHitIndexes(new ArrayList<int[]>());

		displayOptions = hitOptions;
		this.alignmentMode = alignmentMode;
		searcher = new MolSearch();
		searcher.setSearchOptions(searchOptions);
		MolSearchOptions mso=searcher.getSearchOptions();
		assert(searchOptions != mso);
		// Tautomer search is turned off on the searcher; the caller's tautomer setting is instead
		// passed to the enumeration options below.
		mso.setTautomerSearch(SearchConstants.TAUTOMER_SEARCH_OFF);
		mso.setHitIndexType(0);
		searcher.getSearchOptions().setChemTermsFilter(null);


		// Example: -1 gives best fit with a limit of 20 hits, 0 gives Integer.MAX_VALUE, and 5
		// stays 5.
		switch(maxHitCount){
			case -1 : {
				bestFit = true;
				this.maxHitCount = 20;
				break;
			}
			case 0 : {
				this.maxHitCount = Integer.MAX_VALUE;
				break;
			}
			default : {
				this.maxHitCount = maxHitCount;
				break;
			}
		}
		searchType = searchOptions.getSearchType();
		boolean tautomerSearch = (searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON)
											||
								 (searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO);

		// The constant 8 is always set, on top of the flags derived from the exact-matching,
		// tautomer and vague-bond options.
		int enumeratedFeatures = 8
				| SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(),  searchOptions.isExactBondMatching(), tautomerSearch, searchOptions.getVagueBondLevel());



		// Working on clones keeps in-place standardization from changing the caller's molecules.
		target = target.cloneMoleculeWithDocument();
		query = query.cloneMoleculeWithDocument();

		this.target = target;
		this.query = query;


		// In superstructure mode the query is the molecule searched in, so it is displayed and
		// standardized while the target drives enumeration.
		if (searchType == SearchConstants.SUPERSTRUCTURE) {
			enumerator = new SearchEnumerator(enumeratedFeatures, target);
			targetForDisplayOrig = query.cloneMoleculeWithDocument();
			standOrder = standardizeTarget(query);
		} else {
			enumerator = new SearchEnumerator(enumeratedFeatures, query);
			targetForDisplayOrig = target.cloneMoleculeWithDocument();
			targetForDisplayOrig.clearProperties();
			Supergraph.clearMarkers(targetForDisplayOrig);
			// Standardizing after the display clone is taken leaves the display in original order;
			// standOrder translates hits back to that order.
			standOrder = standardizeTarget(target);
		}
		
		// The iterator gets the standardized molecule, so its hits come back in standardized atom
		// indexes.
		iterator = new QueryEnumerantHitIterator(enumerator, this.standardizer, searcher, this.maxHitCount);
		
		if (searchType == SearchConstants.SUPERSTRUCTURE) {
			iterator.setTarget(this.query);
		} else {
			iterator.setTarget(this.target);
		}
	}

	/**
	 * @return the nextHit
	 * @throws SearchException
	 */
	public Molecule getNextHit() throws SearchException, SupergraphException {

		SearchHit hit = null;
		Molecule targetForDisplay = targetForDisplayOrig.cloneMoleculeWithDocument();

		while (hit == null) {

			// A new enumerant is fetched only after the previous one ran out of hits. When none
			// remain, null tells the caller there are no more hits.
			if (getNextEnumeration) {
				if (!iterator.nextEnumerant()) {
					return null;
				}
				queryForGraphSearch = iterator.getCurrentQuery();
				getNextEnumeration = false;
			}

			int[] extendedHit = null;

			if (alignmentMode == AlignmentMode.ROTATE) {

				double lowestError = Double.MAX_VALUE;

				// Sgroups are expanded only while aligning and are collapsed again after the
				// aligner runs.
				SgroupExpander sgroupExpander = new SgroupExpander(targetForDisplay);
				sgroupExpander.expandSgroup();

				MolAligner aligner = new MolAligner(queryForGraphSearch, targetForDisplay);

				// Best fit uses up all remaining hits of this enumerant and keeps the one with the
				// lowest error; because of <=, a tie goes to the later hit. The next call
				// therefore moves straight on to the next enumerant.
				if (bestFit){

					/* Pick the hit with the lowest alignment error. */
					while (iterator.hasNext()){

						SearchHit hitToTry = iterator.next().getSearchHit();
						aligner.calculate(rearrangeHitIfNeeded(hitToTry, standOrder, false).getSingleHit());
						double error = aligner.getError();
						if (error <= lowestError) {
							lowestError = error;
							hit = hitToTry;
						}
					}

				} else {

					if (iterator.hasNext()) {
						hit = iterator.next().getSearchHit();
					}
				}

				if (hit != null) {
					// Recalculates for the chosen hit, because the aligner was last run on
					// whichever hit was tried last.
					aligner.calculate(rearrangeHitIfNeeded(hit, standOrder, false).getSingleHit());
					aligner.align();
				}

				sgroupExpander.collapseSgroups();
				sgroupExpander.arrangeComponents();

			} else {
				// Without rotation one hit is taken; null means this enumerant has no hits left.
				Hit hdtHit = iterator.next();
				if (hdtHit != null){
					hit = hdtHit.getSearchHit();
				}
			}

			if (hit == null) {
				getNextEnumeration = true;
				continue; //Get next enumerant and do another hit search.
			}

			// The hit is translated to original numbering before it is extended. The extended
			// single hit is what gets recorded, cleaned around and colored.
			hit = rearrangeHitIfNeeded(hit, standOrder, false);
			extendedHit = SearchHitUtils.getExtendedSingleHit(hit);
			hit = new SearchHit(extendedHit);
			hitIndexes.add(extendedHit);

			if (alignmentMode == AlignmentMode.PARTIAL_CLEAN) {
				Cleaner.partialClean(targetForDisplay, queryForGraphSearch, extendedHit, null);
			}

			targetForDisplay = HitDisplayUtil.colorHit(queryForGraphSearch, targetForDisplay, extendedHit, displayOptions);

			if (displayOptions.isRemoveUnusedDefitions()) {
				removeUnusedDefinitions( targetForDisplay, hit);
			}
		}

		if(targetForDisplay != null){
			clearProperties(targetForDisplay);
		}

		return targetForDisplay;
	}


	/**
	 * Removes the SG_STRUCTURE property and the ambiguous aromatic ring markers before the
	 * molecule is returned.
	 */
	private void clearProperties( Molecule finalMol) {
		finalMol.setPropertyObject("SG_STRUCTURE", null);
		AromUtil.clearAmbigAromRingMarkers(finalMol);
	}


	/**
	 * Remove unused r-definitions
	 *
	 * @param mol
	 * @param hit
	 */
	private void removeUnusedDefinitions( Molecule mol, SearchHit hit) {
		// Only R-group molecules carry definitions; any other molecule is left unchanged.
		if (mol instanceof RgMolecule) {

			RgMolecule rgmol = (RgMolecule) mol;

			// Collects every index of the hit, which here is the extended hit in original
			// numbering.
			HashSet<Integer> hitIndices = new HashSet<Integer>();
			int[][] groupHit = hit.getGroupHit();

			for (int[] line: groupHit) {
				for (int index: line) {
					hitIndices.add(index);
				}
			}

			MolAtom[] atomsInOrig = rgmol.getAtomArray();
			// Maps each atom object to its index in the whole R-group molecule, so that definition
			// atoms can be checked against hit indexes.
			HashMap<MolAtom, Integer> atomIndexesInOrig = new HashMap<MolAtom, Integer>(atomsInOrig.length * 2);

			for (int atomIndex = 0; atomIndex<atomsInOrig.length; atomIndex++) {
				atomIndexesInOrig.put(atomsInOrig[atomIndex], atomIndex);
			}

			for (int rgIndex=rgmol.getRgroupCount()-1; rgIndex >=0; rgIndex--) {
				for (int rmIndex = rgmol.getRgroupMemberCount(rgIndex)-1; rmIndex>=0; rmIndex--) {

					Molecule rmmol = rgmol.getRgroupMember(rgIndex, rmIndex);
					// A member counts as used if any of its atoms appears in the hit.
					boolean unused = true;

					MolAtom[] atomsInRDef = rmmol.getAtomArray();
					for (int atomIndex = 0; atomIndex<atomsInRDef.length; atomIndex++) {

						if (hitIndices.contains(atomIndexesInOrig.get(atomsInRDef[atomIndex]))) {
							unused = false;
						}
					}

					if (unused) {
						// strip all but the first atom of the member, then remove the member via its first atom
						for (int atomIndex = rmmol.getAtomCount()-1; atomIndex > 0; atomIndex--) {
							rmmol.removeAtom(atomIndex);
						}
						rgmol.removeAtom(rmmol.getAtom(0));
					}
				}
			}

			// arrange components for rgroups
			CleanUtil.arrangeComponents(mol);
		}
	}


	/**
	 * Passes each non-negative index through standOrder and copies negative entries unchanged.
	 * Example: with standOrder {2, 0, 1}, the row {1, -1, 0} becomes {0, -1, 2}. When isMarkush is
	 * true, the hit is returned as it is.
	 */
	private static SearchHit rearrangeHitIfNeeded(SearchHit originalHit, int[] standOrder, boolean isMarkush) {
		if (!isMarkush) {
			int[][] ghit = originalHit.getGroupHit();
			int[][] ghitForOriginal = new int[ghit.length][];

			for (int y=0; y<ghit.length; y++) {
				ghitForOriginal[y] = new int[ghit[y].length];
				for (int x=0; x<ghit[y].length; x++) {
					int g = ghit[y][x];
					if (g < 0) {
						ghitForOriginal[y][x] = g;
					} else {
						ghitForOriginal[y][x] = standOrder[g];
					}
				}
			}

			return new SearchHit(ghitForOriginal);
		} else {
			return originalHit;
		}
	}


	/**
	 * Returns the limit in effect: 20 after -1, Integer.MAX_VALUE after 0.
	 */
	@Override
	public int getADeprecatedMaxHitCountValue() {
		return this.maxHitCount;
	}

}
