/*
 * Trains one sub-model per cluster. add buffers items and values; getResults then builds a
 * classifier from the buffered items and hands each item to the trainer whose index matches its
 * cluster. Those trainers are trained in parallel, and each cluster object is mapped to its
 * trainer's results so a ClusteringPredictor can route new items the same way. The buffers are
 * replaced with empty lists afterwards, so a later call uses only items added after it.
 */
package beldetia.calculations.nmr.clustering;

import beldetia.calculations.training.Preprocessor;
import beldetia.calculations.training.Trainer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ClusteringTrainer<T , V> implements Trainer<T, Map<AbstractCluster<T>, V>>, Cloneable {

	private final Trainer<T, V>[] trainers;
	private MolClassifier<T> classifier;
	private final AbstractCluster<T> cluster;
	private List<T> dataList = new ArrayList<>();
	private List<Double> expValues = new ArrayList<>();
	private final int minClusterSize;
	private int threadCount = Runtime.getRuntime().availableProcessors();
	private final Preprocessor<T> preprocessor;

	public ClusteringTrainer(Trainer<T, V>[] trainers, int minClusterSize, AbstractCluster<T> sampleCluster, Preprocessor<T> preprocessor) {
		this.trainers = trainers;
		this.minClusterSize = minClusterSize;
		this.cluster = sampleCluster;
		this.preprocessor = preprocessor;
	}

	@Override
	public Map<AbstractCluster<T>, V> getResults() {
		final int[] trainerSize = new int[trainers.length];
		// The preprocessor is applied only while the clusters are built; classify below receives
		// the raw item.
		classifier = new MolClassifier<T>(dataList, cluster, trainers.length, minClusterSize, preprocessor);
		final Map<AbstractCluster<T>, V> coefficient = new Hashtable<>();
		
		System.out.print("Data processing started...");
		// Items are taken from the front and removed together with their value, which keeps both
		// lists aligned.
		while (!dataList.isEmpty()) {

			T data = dataList.get(0);
			int clusterIndex = classifier.classify(data);
			// With more distinct values than trainers there are no clusters and classify gives -1;
			// the item is then dropped, and the result below stays empty.
			if (clusterIndex < 0) {
				dataList.remove(0);
				expValues.remove(0);
				continue;
			}
			trainers[clusterIndex].add(dataList.remove(0), expValues.remove(0));

			trainerSize[clusterIndex]++;
		}
		System.out.println("done");

		dataList = new ArrayList<>();
		expValues = new ArrayList<>();

		ExecutorService executor = Executors.newFixedThreadPool(threadCount);

		// Loops over the clusters left after fusion, which may be fewer than the trainers; cluster
		// i is trained by trainers[i].
		for (int i = 0; i < classifier.getClusterCount(); i++) {
			final int index = i;

			executor.execute(new Runnable() {

				@Override
				public void run() {
					long t1 = System.currentTimeMillis();
					System.out.println("cluster " + index + " started...");
					// Hashtable is synchronized, so worker threads can put results concurrently.
					coefficient.put((AbstractCluster) classifier.getCluster(index), trainers[index].getResults());
					long t2 = System.currentTimeMillis();
					System.out.println("\t\t" + index + " done.\tTook " + (t2 - t1) / 1000 + " sec");
				}
			});
		}

		executor.shutdown();
		try {
			// Polls every five seconds until all cluster trainings finish; if interrupted, the map
			// is returned with whatever results it already holds.
			while (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return coefficient;
	}

	@Override
	public void add(T data, double value) {
		dataList.add(data);
		expValues.add(value);
	}

	@Override
	public boolean add(double[] variableValues, double value) {
		throw new UnsupportedOperationException();
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
}
