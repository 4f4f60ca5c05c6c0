/*
 * Chooses and builds the hit display tool for one query and target. createFor replaces null inputs
 * with empty molecules and default options. It then reads an alignment mode from the hit options
 * and lowers it for superstructure searches, for queries with fewer than two atoms, and for
 * queries without coordinates. Finally it returns one of these tools: a tool with no graph search
 * when nothing needs one, a similarity tool, a Markush tool, the pipeline tool when the shared
 * static flag allows it and alignment is off, or else the plain graph-search tool.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.hitdisplay.pipeline.HDTPipelineFactory;
import beldetia.hitdisplay.similarity.HitDisplayToolSimilaritySearch;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

import com.google.common.base.Preconditions;

/**
 * A factory for creating tools for aligning and coloring molecules.
 */
public class HitDisplayFactory {

	/* Enable or disable further pipeline implementations.*/
	public static boolean hdt_pipeline_enabled = true;

	public static AbstractHitDisplayTool createFor(MolSearchOptions searchOptions,

	HitColoringAndAlignmentOptions hitOptions,
											Standardizer standardizer,
											Molecule query,
											Molecule target,
											byte[] cdMarkush,
											Supergraph markushSupergraph,
											int maxHitCount)
			throws SearchException {


		// A null standardizer fails at once with NullPointerException; every other argument gets a
		// default below.
		Preconditions.checkNotNull(standardizer);

		if (query == null){
			query = new Molecule();
		}
		if (target == null){
			target = new Molecule();
		}
		// With no search options, a default substructure search is assumed.
		if (searchOptions == null){
			searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
		}
		if (hitOptions == null){
			hitOptions = new HitColoringAndAlignmentOptions();
		}
		// convert throws IllegalArgumentException for any alignment code other than 0, 1 or 2.
		AlignmentMode alignmentMode = convert(hitOptions.getAlignmentMode());

		/* No alignment for target search (type 6) or queries with fewer than two atoms.*/
		if (
				searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE
				||
				query.getAtomCount() < 2
		){
			alignmentMode = AlignmentMode.OFF;
		}

		/* PARTIAL_CLEAN needs query coordinates; a query without them is only rotated. */
		if ((alignmentMode == AlignmentMode.PARTIAL_CLEAN) &&
				query.getDim() == 0)
		{
			alignmentMode = AlignmentMode.ROTATE;
		}


		// This test comes first. An unlisted search type, or a request that needs no coloring,
		// alignment, definition removal or Markush display, gets the no-search tool whatever the
		// later branches say.
		if (graphSearchIsNotNeeded(searchOptions, hitOptions)){
			return new HitDisplayToolNoGraphSearch(target);

		}else if (similaritySearch(searchOptions)){
			return new HitDisplayToolSimilaritySearch(query,target,hitOptions, standardizer);

		} else {

			Molecule real_target = getRealtarget(searchOptions, query, target);

			if (searchOptions.getSearchType() != SearchConstants.SUPERSTRUCTURE && isMarkush(searchOptions, real_target)){

				return new HitDisplayToolWithGraphSearchWithMarkush(searchOptions, hitOptions, alignmentMode, standardizer, query, target, maxHitCount, markushSupergraph);

			} else if (hdt_pipeline_enabled &&
					   searchOptions.getSearchType() != SearchConstants.SUPERSTRUCTURE &&
					   alignmentMode == AlignmentMode.OFF){

				// This branch is reached only when the pipeline flag is true, the search is not
				// superstructure and alignment is OFF, so the mode passed here is always OFF.
				return HDTPipelineFactory.createX(searchOptions, hitOptions, alignmentMode, standardizer, query, target, maxHitCount);

			} else{

				// Handles superstructure searches, non-Markush searches with ROTATE or
				// PARTIAL_CLEAN alignment, and every non-Markush search when the pipeline flag is
				// false.
				return new HitDisplayToolWithGraphSearchNotMarkush(searchOptions, hitOptions, alignmentMode, standardizer, query, target, maxHitCount);
			}
		}
	}




	/**
	 * Maps the integer code from the hit options: 0 is off, 1 is rotate and 2 is partial clean.
	 */
	private static AlignmentMode convert(int code) {
		switch (code) {
		case 0:
			return AlignmentMode.OFF;
		case 1:
			return AlignmentMode.ROTATE;
		case 2:
			return AlignmentMode.PARTIAL_CLEAN;
		default:
			throw new IllegalArgumentException();
		}
	}


	private static boolean similaritySearch(SearchOptions searchOptions) {
		return searchOptions.getSearchType() == SearchConstants.SIMILARITY;
	}


	/**
	 * Returns the query for superstructure searches and the target for all other search types.
	 */
	private static Molecule getRealtarget(final MolSearchOptions searchOptions, Molecule query, Molecule target) {
		Molecule real_target = target;

		if (searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE) {
			real_target = query;
		}
		return real_target;
	}


	private static boolean isMarkush(final MolSearchOptions searchOptions, Molecule target) {
		return searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(target);
	}


	/**
	 * Returns true unless the search type is one of the five listed and at least one display
	 * feature needs matched atoms. Example: a substructure search with coloring off, alignment
	 * code 0, no definition removal and Markush display mode 0 returns true, so createFor returns
	 * the no-graph-search tool.
	 */
	private static boolean graphSearchIsNotNeeded(SearchOptions searchOptions, HitColoringAndAlignmentOptions options) {

		int searchType = searchOptions.getSearchType();

		boolean searchModeAllowsIt = (searchType == SearchConstants.SUBSTRUCTURE) ||
				(searchType == SearchConstants.SUPERSTRUCTURE) ||
				(searchType == SearchConstants.FULL) ||
				(searchType == SearchConstants.FULL_FRAGMENT) ||
				(searchType == SearchConstants.SIMILARITY);

		// This reads the raw option code, before createFor applies its atom-count and coordinate
		// downgrades.
		boolean alignment = (searchType != SearchConstants.SUPERSTRUCTURE) &&
				(options.getAlignmentMode() != 0);

		boolean needed = options.isColoringEnabled() ||
				alignment ||
				options.isRemoveUnusedDefitions() ||
				options.getMarkushDisplayMode() != 0 ||

				/* Similarity search always needs a graph search */
				(searchOptions.getSearchType() == SearchConstants.SIMILARITY);

		return !(searchModeAllowsIt && needed);
	}



}
