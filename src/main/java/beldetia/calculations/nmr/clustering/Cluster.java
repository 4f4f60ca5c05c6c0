/*
 * Contract for a cluster that turns items into numbers, measures distances, grows, merges and
 * spawns empty copies.
 */
package beldetia.calculations.nmr.clustering;

public interface Cluster<T> extends Comparable<Cluster<?>> {

	double getDistance(T item);

	void add(T item);

	int getSize();

	double convert(T item);

	void addAll(Cluster<T> cluster);

	double getDistance(Cluster<T> cluster);

	Cluster<T> getNewInstance();

	void add(double data);

}
