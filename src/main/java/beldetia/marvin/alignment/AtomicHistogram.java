/*
 * Holds integer counts for consecutive bins of width binsize, where array index k is bin number
 * startMin + k, and scores two histograms against each other. On the bin-number scale getMinBin is
 * the first covered bin and getMaxBin is one past the last, and getValue reads zero outside that
 * range.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;

class AtomicHistogram {
	public static final double EPS = 0.000001;

	public int getMinBin() {
		return startMin;
	}

	public int getMaxBin() {
		return startMin + histogram.length;
	}

	public int getValue(int i) {
		if (i >= getMinBin() && i < getMaxBin()) {
			return histogram[i - startMin];
		}
		return 0;
	}

	int type;
	int[] histogram;
	double binsize;
	int startMin;

	AtomicHistogram(int type, int[] histogram, double binsize, int startMin) {
		this.type = type;
		this.histogram = histogram;
		this.binsize = binsize;
		this.startMin = startMin;
	}

	/**
	 * A Tanimoto-style ratio: the summed per-bin minima over the shared bin range, divided by the
	 * summed maxima there plus the counts the loops collect outside it. Example: this holds bins
	 * 0..2 as [1,2,3] and ah holds bins 1..3 as [2,2,2]; the shared bins 1-2 give minima 4 and
	 * maxima 5, and bin 0 adds 1 below, so the result is 4/6 ≈ 0.67.
	 */
	public double tanimoto(AtomicHistogram ah) {
		if (ah.getBinsize() != getBinsize()) {
			throw new IllegalStateException("BinSize mismatch");
		}
		// Disjoint bin ranges score 0.0 at once, and a zero denominator ends in
		// UnsupportedOperationException.
		if (!(getMaxBin() >= ah.getMinBin() && ah.getMaxBin() >= getMinBin())) {
			return 0.0;
		}
		int minOfMax = Math.min(getMaxBin(), ah.getMaxBin());
		int maxOfMin = Math.max(getMinBin(), ah.getMinBin());
		int minValCommon = 0;
		int maxValCommon = 0;
		for (int i = maxOfMin; i < minOfMax; i++) {
			minValCommon += Math.min(getValue(i), ah.getValue(i));
			maxValCommon += Math.max(getValue(i), ah.getValue(i));
		}
		int underCommon = 0;
		int aboveCommon = 0;
		boolean u1 = false;
		boolean u2 = false;
		boolean a1 = false;
		boolean a2 = false;

		for (int i = ah.getMinBin(); i < maxOfMin; i++) {
			underCommon += ah.getValue(i);
			u1 = true;
		}
		for (int i = getMinBin(); i < maxOfMin; i++) {
			underCommon += getValue(i);
			u2 = true;
		}
		for (int i = ah.getMaxBin(); i < minOfMax; i++) {
			aboveCommon += ah.getValue(i);
			a1 = true;
		}
		for (int i = getMaxBin(); i < minOfMax; i++) {
			aboveCommon += getValue(i);
			a2 = true;
		}
		if (u1 && u2) {
			throw new UnsupportedOperationException();
		}
		if (a1 && a2) {
			throw new UnsupportedOperationException();
		}
		if (maxValCommon + underCommon + aboveCommon == 0) {
			System.err.println(this);
			System.err.println("");
			System.err.println(ah);
			throw new UnsupportedOperationException();
		}
		return ((double)minValCommon) / ((double)(maxValCommon + underCommon + aboveCommon));
	}

	public int getType() {
		return type;
	}

	public double getBinsize() {
		return binsize;
	}

	public int[] getHistogram() {
		return histogram;
	}

	/**
	 * Requires NodeColor to accept both types and the bin widths to be exactly equal; tanimoto
	 * enforces the same width check.
	 */
	public boolean isComaparable(AtomicHistogram ah, NodeColor nc) {
		return (nc.isSameTypeOrBothAnchor(type, ah.getType()) && binsize == ah.getBinsize());
	}

	/**
	 * Writes one line per bin, giving the bin number times binsize and then the count. For
	 * example, startMin -2 with binsize 0.5 makes the first line start with -1.00.
	 */
	public String toString(NodeColor c) {
		DecimalFormat d = new DecimalFormat("0.00");
		StringBuilder sb = new StringBuilder();
		sb.append(c.typeLabel(type)).append("\n");
		for (int i = 0; i < histogram.length; i++) {
			sb.append(d.format((i + startMin) * binsize)).append(" ").append(histogram[i]).append("\n");
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		throw new UnsupportedOperationException("dont use this");
	}
}
