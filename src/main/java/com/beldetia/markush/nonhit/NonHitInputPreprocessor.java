/*
 * Prepares a Markush query for non-hit analysis and strips the helper data afterwards.
 * transformQuery wraps the query in an overlap fragment model and runs a fixed chain of
 * enumerations around a side-chain transformation. It then sets bond topology and stores
 * attachment-point data. removeExtraProperties clears the marker data of the ambiguous-ring and
 * attachment-point steps and the topology flags from a result model.
 */
package com.beldetia.markush.nonhit;

import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.overlap.OverlapFragmentModel;
import com.beldetia.markush.overlap.enumeration.AmbiguousRingEnumerator;
import com.beldetia.markush.overlap.enumeration.BridgeEnumerator;
import com.beldetia.markush.overlap.enumeration.ConsecutiveRGroupEnumerator;
import com.beldetia.markush.overlap.enumeration.DependentRGroupEnumerator;
import com.beldetia.markush.overlap.enumeration.JoinerRGroupEnumerator;
import com.beldetia.markush.overlap.enumeration.MarkushFeatureEnumerator;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NonHitInputPreprocessor {

	private static Logger logger = Logger.getLogger(NonHitInputPreprocessor.class.getName());
	
	public static OverlapFragmentModel transformQuery(Molecule queryMol) {
		
		OverlapFragmentModel fragModel = new OverlapFragmentModel(queryMol);

		logger.log(Level.FINE, "Enumerate R-group bridges");
		fragModel.enumerate(new BridgeEnumerator());

		logger.log(Level.FINE, "Enumerate special Markush features (e.g. repeating units)");
		fragModel.enumerate(new MarkushFeatureEnumerator());
		
		logger.log(Level.FINE, "Transforms side chains to R-groups");
		// Runs before the R-group enumerators below, so those work on a model whose side chains
		// are already R-groups.
		SideChainTransformer.transform(fragModel);

		logger.log(Level.FINE, "Enumerate joiner R-groups");
		fragModel.enumerate(new JoinerRGroupEnumerator());

		logger.log(Level.FINE, "Enumerate consecutive R-groups");
		fragModel.enumerate(new ConsecutiveRGroupEnumerator());
		
		logger.log(Level.FINE, "Enumerate dependent R-groups");
		fragModel.enumerate(new DependentRGroupEnumerator());

		logger.log(Level.FINE, "Enumerate ambiguous rings");
		fragModel.enumerate(new AmbiguousRingEnumerator());
		
		logger.log(Level.FINE, "Set bonds topology");
		// Classified after all enumerations, so bonds created by them get topology flags too.
		NonHitBondClassifier.classifyBonds(fragModel);

		// Stored last so NonHitTreeNode can restore attachment points on the final atoms of
		// virtual fragments.
		NonHitAttachmentPointMarker.storeAttachmentData(fragModel);
		
		return fragModel;
	}
	
	public static void removeExtraProperties(FragmentModel model) {
		AmbiguousRingEnumerator.removeMarkerProperties(model);
		NonHitAttachmentPointMarker.removeMarkerProperties(model);
		NonHitBondClassifier.removeExtraProperties(model);
	}
}
