/*
 * Keeps a one-dimensional cluster as the running mean of the numbers its items convert to, plus an
 * item count. Subclasses supply only that conversion and a fresh instance, and distances, ordering
 * and merging all work on these means.
 */
package beldetia.calculations.nmr.clustering;

import java.io.Serializable;

public abstract class AbstractCluster<T> implements Cluster<T>, Serializable {

	private static final long serialVersionUID = -4726759361458763405L;

	protected double centrum = 0.0;

	private int itemCount = 0;

	@Override
	public double getDistance(T item) {
		return Math.abs(centrum - convert(item));
	}

	@Override
	public double getDistance(Cluster<T> anotherCluster) {
		if (anotherCluster instanceof AbstractCluster) {
			return Math.abs(centrum - ((AbstractCluster) anotherCluster).centrum);
		}
		return Double.MAX_VALUE;
	}

	@Override
	public void add(T item) {
		add(convert(item));
	}

	@Override
	public void add(double hash) {
		// Running mean: centrum becomes (centrum·n + hash)/(n+1), so a mean of 10 over 2 items
		// plus 13 gives (20+13)/3 = 11.
		centrum *= itemCount;
		centrum += hash;
		centrum /= ++itemCount;
	}

	@Override
	public int compareTo(Cluster<?> o) {
		if (o instanceof AbstractCluster) {
			// Gives -1, 0 or 1 by mean, so sorting puts clusters in ascending mean; clusters of
			// other kinds compare as equal.
			return (int) Math.signum(centrum - ((AbstractCluster) o).centrum);
		}
		return 0;
	}

	@Override
	public void addAll(Cluster<T> anotherCluster) {
		if (!(anotherCluster instanceof AbstractCluster)) {
			return;
		}
		AbstractCluster<T> ac = (AbstractCluster) anotherCluster;
		// Count-weighted merge: a mean of 10 over 2 items plus 20 over 3 gives (20+60)/5 = 16, and
		// the other cluster is left unchanged.
		centrum *= itemCount;
		double otherCentrum = ac.centrum * ac.itemCount;
		centrum += otherCentrum;
		itemCount += ac.itemCount;

		// With both clusters empty this would be 0 divided by 0, so the mean stays at 0.
		if (itemCount > 0) {
			centrum /= itemCount;
		}

	}

	@Override
	public int getSize() {
		return itemCount;
	}

	public double getCentrum() {
		return centrum;
	}

	public void setSize(int size) {
		itemCount = size;
	}

	public void setCentrum(double centrum) {
		this.centrum = centrum;
	}

	@Override
	public String toString() {
		return "Centrum: " + centrum + " Size: " + itemCount;
	}
}
