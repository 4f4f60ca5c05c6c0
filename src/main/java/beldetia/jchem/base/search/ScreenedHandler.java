/*
 * Accumulates the target IDs reported by screening passes: a sorted, duplicate-free array of every
 * ID seen, plus the size of the latest pass and a running total that counts repeats.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.util.EmptyArrays;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScreenedHandler {

	private static final Logger LOG = Logger.getLogger(ScreenedHandler.class.getName());

	private int[] uniqueScreened = EmptyArrays.INT;
	private int totalScreenedCount = 0;
	private int latestScreenedCount = 0;

	/**
	 * Merges the newly screened IDs into the sorted set of unique screened IDs
	 * and updates the screened counts.
	 */
	void addUniqueScreened(IntVector newScreenedVector) {

		if (LOG.isLoggable(Level.FINEST)) {
			LOG.finest("newScreened:    " + newScreenedVector);
			LOG.finest("uniqueScreened: " + Arrays.toString(uniqueScreened));
		}

		// Counts are taken before de-duplication, so the total can exceed the unique count; for
		// example, passes {3,1} then {1,5} give a total of 4 and a unique set of {1,3,5}.
		latestScreenedCount = newScreenedVector.size();
		totalScreenedCount += latestScreenedCount;
		int[] newScreened = newScreenedVector.toArray();
		// The sorted union needs both inputs in ascending order.
		Arrays.sort(newScreened);
		uniqueScreened = ArrayTools.getSortedUnion(uniqueScreened, newScreened);

		if (LOG.isLoggable(Level.FINEST)) {
			LOG.finest("uniqueScreened: " + Arrays.toString(uniqueScreened));
		}

	}

	int getUniqueScreenedCount() {
		return uniqueScreened.length;
	}

	int[] getUniqueScreened() {
		// Returns the internal array itself, so callers share it with later merges' predecessor
		// state.
		return uniqueScreened;
	}

	int getLatestScreenedCount() {
		return latestScreenedCount;
	}

	int getTotalScreenedCount() {
		return totalScreenedCount;
	}

}
