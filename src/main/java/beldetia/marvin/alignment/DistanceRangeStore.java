/*
 * Builds one widened distance range per pair of selected shape nodes. From those ranges it
 * derives, per node, distance histograms toward each node type present. Ranges are addressed
 * through a symmetric index matrix, and the histograms are rebuilt whenever the bin width changes.
 */
package beldetia.marvin.alignment;

import static com.google.common.base.Preconditions.checkArgument;

import java.util.BitSet;

public class DistanceRangeStore {

	public static final double TOLERANCE = 0.2;

	private final NodeColor color;
	private final ShapeElementNode[] selected;
	private final DistanceRange[] ranges;
	private final int[][] index;
	private final int[] selectedTypes;

	private double bin = 0.3;
	private AtomicHistogram[][] histograms;

	/**
	 * mins and maxs list pairs in row order of the upper triangle; for three nodes the positions
	 * 0, 1, 2 are pairs (0,1), (0,2), (1,2). Each range is widened by TOLERANCE on both sides.
	 */
	DistanceRangeStore(double[] mins, double[] maxs, NodeColor color, ShapeElementNode[] selected) {
		final int n = selected.length;
		final int m = n * (n - 1) / 2;
		checkArgument(mins.length == maxs.length, "Inconsistent distance range length (min/max):");
		checkArgument(mins.length == m, "Inconsistent distance range length: (selected/min)");
		this.selected = selected;
		ranges = new DistanceRange[mins.length];
		index = new int[selected.length][selected.length];
		int pos = 0;
		for (int i = 0; i < selected.length - 1; i++) {
			for (int j = i + 1; j < selected.length; j++) {
				ranges[pos] = new DistanceRange(
					mins[pos] - TOLERANCE, maxs[pos] + TOLERANCE, selected[i], selected[j], color);
				index[i][j] = pos;
				index[j][i] = pos;
				pos++;
			}
		}

		// Collects the distinct selected types with the anchor label stripped, in ascending order,
		// then appends 2048 once if any node is an anchor.
		final BitSet tmp = new BitSet();
		boolean shape = false;
		for (ShapeElementNode element : selected) {
			final int t = color.withoutAnchorLabel(element.getType());
			if (color.isSelected(t)) {
				tmp.set(t, true);
			}
			if (color.isAnchor(element.getType())) {
				shape = true;
			}
		}

		final int l = tmp.cardinality() + (shape ? 1 : 0);
		selectedTypes = new int[l];
		int c = 0;
		for (int i = 0; i < tmp.length(); i++) {
			if (tmp.get(i)) {
				selectedTypes[c++] = i;
			}
		}
		if (shape) {
			selectedTypes[c] = 2048;
		}
		// color must be set before generateHistograms, which matches types through it.
		this.color = color;
		generateHistograms();
	}

	ShapeElementNode[] getSelected() {
		return selected;
	}

	@Override
	public String toString() {
		if (ranges.length == 0) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ranges.length - 1; i++) {
			sb.append(ranges[i].toString()).append("|");
		}
		sb.append(ranges[ranges.length - 1]);
		return sb.toString();
	}

	/**
	 * Either order of i and j gives the same range; index[i][i] is never set.
	 */
	public DistanceRange get(int i, int j) {
		return ranges[index[i][j]];
	}

	public DistanceRange[] getRanges() {
		return ranges;
	}

	private void generateHistograms() {
		histograms = new AtomicHistogram[selected.length][];
		for (int i = 0; i < selected.length; i++) {
			histograms[i] = atomicHistograms(i);
		}
	}

	AtomicHistogram[] getHistogram(int atomIndex) {
		return histograms[atomIndex];
	}

	/**
	 * For each selected type, counts how many ranges from this node to other nodes of that type
	 * cover each bin, offsetting bins by the lowest start. With bin 0.3, ranges [0.8, 1.6] and
	 * [1.0, 2.0] span bins 2-5 and 3-6, giving [1, 2, 2, 2, 1] from offset 2. Types with no
	 * partner node are dropped and the rest keep their order.
	 */
	private AtomicHistogram[] atomicHistograms(int atomIndex) {
		AtomicHistogram[] tmp = new AtomicHistogram[selectedTypes.length];
		int c = 0;
		for (int j = 0; j < selectedTypes.length; j++) {
			int startMin = -1;
			int stopMax = -1;

			for (int k = 0; k < selected.length; k++) {
				if (k != atomIndex && (color.isSameTypeOrBothAnchor(selected[k].getType(), selectedTypes[j]))) {
					final DistanceRange r = get(atomIndex, k);
					final int start = (int) Math.floor(r.getMin() / bin);
					final int stop = (int) Math.ceil(r.getMax() / bin);
					if (startMin == -1 || startMin > start) {
						startMin = start;
					}
					if (stopMax == -1 || stopMax < stop) {
						stopMax = stop;
					}
				}
			}
			if (stopMax != -1) {
				c++;
				final int[] histogram = new int[stopMax - startMin];
				for (int k = 0; k < selected.length; k++) {
					if (k != atomIndex && (color.isSameTypeOrBothAnchor(selected[k].getType(), selectedTypes[j]))) {
						final DistanceRange r = get(atomIndex, k);
						final int start = (int) Math.floor(r.getMin() / bin) - startMin;
						final int stop = (int) Math.ceil(r.getMax() / bin) - startMin;
						for (int i = start; i < stop; i++) {
							histogram[i]++;
						}
					}
				}
				tmp[j] = new AtomicHistogram(selectedTypes[j], histogram, bin, startMin);
			}
		}
		AtomicHistogram[] ret = new AtomicHistogram[c];
		c = 0;
		for (AtomicHistogram element : tmp) {
			if (element != null) {
				ret[c++] = element;
			}
		}
		return ret;
	}

	/**
	 * Rebuilds every node's histograms with the new width.
	 */
	void setBin(double bin) {
		this.bin = bin;
		generateHistograms();
	}

	NodeColor getColor() {
		return color;
	}
}
