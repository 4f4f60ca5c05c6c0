/*
 * Turns a query structure into an overlap fragment model by running a fixed series of enumerators
 * over it. Each enumerator works on the model left by the one before it. Substitution counts are
 * then marked on the result. removeExtraProperties clears the marker properties set by the
 * ambiguous-ring enumerator and the substitution-count marker.
 */
package com.beldetia.markush.overlap;

import beldetia.struc.Molecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.overlap.enumeration.AmbiguousRingEnumerator;
import com.beldetia.markush.overlap.enumeration.BridgeEnumerator;
import com.beldetia.markush.overlap.enumeration.ConsecutiveRGroupEnumerator;
import com.beldetia.markush.overlap.enumeration.DependentRGroupEnumerator;
import com.beldetia.markush.overlap.enumeration.JoinerRGroupEnumerator;
import com.beldetia.markush.overlap.enumeration.MarkushFeatureEnumerator;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class OverlapInputPreprocessor {

	private static final Logger logger = Logger.getLogger(OverlapInputPreprocessor.class.getName());

	public static OverlapFragmentModel transformQuery(Molecule queryMol) {
		OverlapFragmentModel fragModel = new OverlapFragmentModel(queryMol);

		logger.log(Level.FINE, "Enumerate R-group bridges");
		fragModel.enumerate(new BridgeEnumerator());

		logger.log(Level.FINE, "Enumerate special Markush features (e.g. repeating units)");
		fragModel.enumerate(new MarkushFeatureEnumerator());

		logger.log(Level.FINE, "Enumerate joiner R-groups");
		fragModel.enumerate(new JoinerRGroupEnumerator());

		logger.log(Level.FINE, "Enumerate consecutive R-groups");
		fragModel.enumerate(new ConsecutiveRGroupEnumerator());

		logger.log(Level.FINE, "Enumerate dependent R-groups");
		fragModel.enumerate(new DependentRGroupEnumerator());

		logger.log(Level.FINE, "Enumerate ambiguous rings");
		fragModel.enumerate(new AmbiguousRingEnumerator());

		logger.log(Level.FINE, "Set s<n> properties on queries");
		// Runs after all enumerations, so the marks land on the final fragments.
		SubtitutionCountMarker.mark(fragModel);

		return fragModel;
	}

	public static void removeExtraProperties(FragmentModel model) {
		AmbiguousRingEnumerator.removeMarkerProperties(model);
		SubtitutionCountMarker.removeExtraProperties(model);
	}

}
