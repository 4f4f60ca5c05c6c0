/*
 * Predicts by first assigning an item to a cluster and then delegating to the predictor trained
 * for that cluster. Training results arrive as a map from cluster to coefficients. The clusters
 * are paired with predictors by position and rebuilt into a classifier, so the index from classify
 * picks the matching predictor.
 */
package beldetia.calculations.nmr.clustering;

import beldetia.calculations.training.Predictor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClusteringPredictor<T, V> implements Predictor<T, Map<AbstractCluster<T>, V>> {

	private final Predictor<T, V>[] predictors;

	private MolClassifier<T> classifier;

	public ClusteringPredictor(Predictor<T, V>[] predictors) {
		this.predictors = predictors;
	}

	@Override
	public void setTrainingResults(Map<AbstractCluster<T>, V> coefficient) {
		int i = 0;
		List<Cluster<T>> clusters = new ArrayList<>();
		// Pairing follows the map's key iteration order, and clusters beyond the number of
		// predictors are left out of the classifier as well.
		for (Cluster<T> cluster : coefficient.keySet()) {
			if (i >= predictors.length) {
				break;
			}
			clusters.add(cluster);
			predictors[i++].setTrainingResults(coefficient.get(cluster));
		}

		classifier = new MolClassifier<>(clusters.toArray(new Cluster[clusters.size()]));

	}

	@Override
	public double predict(T item) {
		// setTrainingResults must run first, since it creates the classifier.
		return predictors[classifier.classify(item)].predict(item);
	}

	@Override
	public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {
		for (int i = 0; i < predictors.length; i++) {
			predictors[i].setPredictOnlyTrainables(predictOnlyTrainables);
		}
	}

	@Override
	public boolean isPredictOnlyTrainables() {
		return predictors[0].isPredictOnlyTrainables();
	}

	public int getClusterIndex(T data) {
		return this.classifier.classify(data);
	}

	public int getClusterCount() {
		return classifier.getClusterCount();
	}


	public void printClusters() {
		for (int i = 0; i < getClusterCount(); i++) {
			System.out.println(i + ": " + classifier.getCluster(i).toString());
		}
	}
}
