/*
 * Builds an empty cluster by name and returns null for any name other than the two known ones.
 */
package beldetia.calculations.nmr.clustering;

public class ClusterFactory {

	public static <T> AbstractCluster<T> createCluster(String clusterName) {
		if ("NMRCluster".equals(clusterName)) {
			// The unchecked cast holds only when T is MoleculeWithFocusAtom.
			return (AbstractCluster<T>) new NMRCluster();
		}
		if ("SimpleCluster".equals(clusterName)) {
			return new SimpleCluster<T>();
		}

		return null;
	}

}
