/*
 * Groups items into one-dimensional clusters and assigns items to the nearest one. The building
 * constructor preprocesses the items and opens one cluster per distinct converted value, up to the
 * requested count. It can then merge clusters below the minimum size into a neighbour. The other
 * constructor wraps ready-made clusters, and classify and getClusterOf return the nearest
 * cluster's index or the cluster itself.
 */
package beldetia.calculations.nmr.clustering;

import beldetia.calculations.training.Preprocessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MolClassifier<T> {

	private final Cluster<T>[] clusters;

	private final int minClusterSize;

	public MolClassifier(Cluster<T>[] clusters) {
		this.clusters = clusters;
		this.minClusterSize = -1;
	}

	public MolClassifier(List<T> molSet, Cluster<T> cluster, int clusterCount, int minClusterSize, Preprocessor<T> preprocessor) {
		this.minClusterSize = minClusterSize;

		List<T> preprocessed = new ArrayList<>();
		for (T item : molSet) {
			preprocessed.add(preprocessor == null ? item : preprocessor.preprocess(item));
		}

		clusters = createCluster(preprocessed, cluster, clusterCount);
	}

	private Cluster<T>[] createCluster(List<T> molSet, Cluster<T> cl, int clusterCount) {
		Cluster<T>[] clusters = createSimpleClusters(clusterCount, molSet, cl);

		if (clusters != null) {
			System.out.println("Simple clusters created");
		}

		// A non-positive minimum turns fusion off, and a null result from value assignment passes
		// through as null.
		if (minClusterSize > 0 && clusters != null) {
			clusters = fuseSmallClusters(clusters);
		}
		return clusters;
	}

	private List<Cluster<T>> sortClusters(Cluster<T>[] clusters) {

		List<Cluster<T>> sorted = new ArrayList<>();
		for (int i = 0; i < clusters.length; i++) {
			sorted.add(clusters[i]);
		}

		Collections.sort(sorted);

		return sorted;
	}

	private Cluster<T>[] fuseSmallClusters(Cluster<T>[] clusters) {

		List<Cluster<T>> sorted = sortClusters(clusters);

		int index = 0;
		// Walks the clusters in ascending mean and stops once a single cluster is left. A small
		// cluster merges into the neighbour with the closer mean and is removed, and the index
		// stays put so the next cluster slides into place. Example: means 10 (size 5), 11 (size 1)
		// and 20 (size 5) with minimum 2; 11 is 1 from 10 and 9 from 20, so it joins 10.
		while (index < sorted.size() && sorted.size() > 1) {
			if (sorted.get(index).getSize() >= minClusterSize) {
				System.out.println("Cluster " + index +" size: "+sorted.get(index).getSize() +". Centrum : "+((AbstractCluster)sorted.get(index)).centrum);
				index++;
				continue;
			}

			Cluster<T> actual = sorted.get(index);
			Cluster<T> prev = index > 0 ? sorted.get(index - 1) : null;
			Cluster<T> next = index < sorted.size() - 1 ? sorted.get(index + 1) : null;

			double dist0 = index > 0 ? prev.getDistance(actual) : Double.MAX_VALUE;
			double dist1 = index < sorted.size() - 1 ? next.getDistance(actual) : Double.MAX_VALUE;

			int index2 = 0;
			// With no next neighbour the previous one takes the cluster; equal distances go to the
			// next one.
			if (next == null || dist0 < dist1) {
				prev.addAll(actual);
				index2 = index - 1;
			} else {
				next.addAll(actual);
				index2 = index + 1;
			}
			System.out.println("Cluster " + index + " size: "+ actual.getSize() +". Fused to " + index2 + ". Centrum : "+((AbstractCluster)sorted.get(index)).centrum);
			sorted.remove(index);

		}
		return sorted.toArray(new Cluster[sorted.size()]);
	}

	public int getClusterCount() {
		if (clusters == null) {
			return 0;
		}
		return clusters.length;
	}

	public int classify(T item) {
		if (clusters == null) {
			return -1;
		}
		double distance = clusters[0].getDistance(item);
		int index = 0;
		for (int i = 1; i < getClusterCount(); i++) {
			if (clusters[i] == null) {
				continue;
			}
			double d = clusters[i].getDistance(item);
			// Only a strictly smaller distance replaces the best, so ties keep the lower index.
			if (distance > d) {
				distance = d;
				index = i;
			}
		}
		return index;
	}

	public Cluster<T> getClusterOf(T item) {
		if (clusters == null) {
			return null;
		}
		double distance = clusters[0].getDistance(item);
		Cluster<T> nearest = clusters[0];
		for (int i = 1; i < getClusterCount(); i++) {
			if (clusters[i] == null) {
				continue;
			}
			double d = clusters[i].getDistance(item);
			if (distance > d) {
				distance = d;
				nearest = clusters[i];
			}
		}
		return nearest;
	}

	public Cluster<T> getCluster(int i) {
		return clusters[i];
	}

	private Cluster<T>[] createSimpleClusters(int clusterCount, List<T> molSet, Cluster<T> cl) {

		// Each item goes to the first cluster that is still empty or whose mean equals its value
		// exactly, so every cluster holds a single distinct value. Items converting to NaN are
		// skipped, and unfilled clusters stay empty with mean 0.
		Cluster<T>[] simpleClusters = new Cluster[clusterCount];

		for (int i = 0; i < simpleClusters.length; i++) {
			simpleClusters[i] = cl.getNewInstance();
		}

		for (T data : molSet) {

			boolean found = false;
			boolean invalid = false;
			for (int i = 0; i < simpleClusters.length && !found && !invalid; i++) {

				if (Double.isNaN(simpleClusters[i].convert(data))) {
					invalid = true;
				}
				else if (simpleClusters[i].getSize() == 0 || simpleClusters[i].getDistance(data) == 0) {
					simpleClusters[i].add(data);
					found = true;
				}
			}
			// More distinct values than clusters makes the whole build return null, not just this
			// item.
			if (!found && !invalid) {
				// no cluster could take the data
				return null;
			}

		}
		return simpleClusters;
	}
}
