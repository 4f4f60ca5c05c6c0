/*
 * Holds an interval of allowed distances between two shape nodes. It compares two such intervals
 * by overlap and tests ranges for intersection and triangle consistency, matching node types
 * through the shared NodeColor.
 */
package beldetia.marvin.alignment;

public class DistanceRange {

	private double min, max;
	private ShapeElementNode node1, node2;
	private final NodeColor color;

	DistanceRange(double min, double max, ShapeElementNode node1, ShapeElementNode node2, NodeColor color) {
		this.min = min;
		this.max = max;
		this.node1 = node1;
		this.node2 = node2;
		this.color = color;
	}

	/**
	 * Node-less range; min and max stay 0 until set.
	 */
	DistanceRange(NodeColor c) {
		node1 = null;
		node2 = null;
		color = c;
	}

	void setMax(double max) {
		this.max = max;
	}

	void setMin(double min) {
		this.min = min;
	}

	/**
	 * Overlap length divided by the span of both intervals, floored at 0: [1, 3] against [2, 5]
	 * gives (3 - 2) / (5 - 1) = 0.25. Throws on a negative bound, on node types that match in
	 * neither order, or when the span is zero.
	 */
	public double tanimoto(DistanceRange d) {
		if (min < 0 || max < 0) {
			throw new UnsupportedOperationException();
		}
		// node types must match in the same or in swapped order
		if (color.isSameTypeOrBothAnchor(node1.getType(), d.getNode1().getType())
				&& color.isSameTypeOrBothAnchor(node2.getType(), d.getNode2().getType())
				|| color.isSameTypeOrBothAnchor(node2.getType(), d.getNode1().getType())
				&& color.isSameTypeOrBothAnchor(node1.getType(), d.getNode2().getType())) {

			double minOfMins = min;
			double maxOfMins = d.getMin();
			double minOfMaxs = max;
			double maxOfMaxs = d.getMax();
			if (min > d.getMin()) {
				maxOfMins = min;
				minOfMins = d.getMin();
			}
			if (max > d.getMax()) {
				maxOfMaxs = max;
				minOfMaxs = d.getMax();
			}
			double denom = maxOfMaxs - minOfMins;
			if (denom <= 0) {
				throw new UnsupportedOperationException();
			}
			double sim = ((minOfMaxs - maxOfMins) / denom);
			if (sim < 0) {
				sim = 0;
			}
			return sim;
		} else {
			throw new UnsupportedOperationException("type mismatch");
		}
	}

	/**
	 * Writes the intersection into result even when it is empty, then reports whether min <= max.
	 */
	public static boolean section(DistanceRange d0, DistanceRange d1, DistanceRange result) {
		result.setMin(Math.max(d0.getMin(), d1.getMin()));
		result.setMax(Math.min(d0.getMax(), d1.getMax()));
		if (result.getMax() < result.getMin()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Each interval's min must not exceed the sum of the other two maxes; a range with min 5 fails
	 * against two ranges with max 2.
	 */
	public static boolean fulfillsTriangleInequality(DistanceRange d0, DistanceRange d1, DistanceRange d2) {

		if (d0.min > d1.max + d2.max) {
			return false;
		}
		if (d1.min > d0.max + d2.max) {
			return false;
		}
		if (d2.min > d1.max + d0.max) {
			return false;
		}

		return true;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	ShapeElementNode getNode1() {
		return node1;
	}

	ShapeElementNode getNode2() {
		return node2;
	}

	void setNode1(final ShapeElementNode node1) {
		this.node1 = node1;
	}

	void setNode2(final ShapeElementNode node2) {
		this.node2 = node2;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getAtom1()).append(";")
				.append(getAtom2()).append("_")
				.append(min).append(";")
				.append(max);
		return sb.toString();
	}

	public int getAtom1() {
		return node1.getFirstAtomSeq();
	}

	public int getAtom2() {
		return node2.getFirstAtomSeq();
	}
}
