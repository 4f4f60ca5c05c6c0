/*
 * Declares cluster count, lookup by index, and lookup of a datum's cluster.
 */
package beldetia.calculations.nmr.clustering;

public interface ClusteringAlgorithm<T, V> {
	int getClusterCount();

	V getCluster(int i);

	V getClusterOf(T data);
}
