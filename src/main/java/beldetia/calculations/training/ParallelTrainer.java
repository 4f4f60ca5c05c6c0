package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Trainer that computes the descriptors of the training items on several threads, one training
 * model instance per thread (models need not be thread safe), then fits the descriptor matrix.
 * Items whose model gives an empty descriptor vector (not trainable) and NaN values are skipped.
 * @param <T> the item type
 * @param <R> the type of the training results
 */
public class ParallelTrainer<T, R> implements Trainer<T, R> {

    private final FittingAlgorithm<R> algorithm;
    private final DescriptorMatrix matrix;
    private final TrainingModel<T>[] models;
    private final List<T> items = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();

    /**
     * @param algorithm the fitting algorithm
     * @param descriptorMatrix the matrix collecting the descriptor rows
     * @param models model instances, one per thread
     */
    @SafeVarargs
    public ParallelTrainer(FittingAlgorithm<R> algorithm, DescriptorMatrix descriptorMatrix, TrainingModel<T>... models) {
        this.algorithm = algorithm;
        this.matrix = descriptorMatrix;
        this.models = models;
    }

    @Override
    public synchronized void add(T data, double value) {
        items.add(data);
        values.add(value);
    }

    @Override
    public boolean add(double[] variableValues, double value) {
        if (variableValues.length == 0 || Double.isNaN(value)) {
            return false;
        }
        matrix.addRow(variableValues, value);
        return true;
    }

    /**
     * Describes the buffered items, fits the matrix and starts over: the buffer and the matrix are
     * empty after the call.
     */
    @Override
    public synchronized R getResults() {
        // At least one thread even with no items, and never more threads than models or items.
        int threads = Math.max(1, Math.min(models.length, items.size()));
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (int t = 0; t < threads; t++) {
                final TrainingModel<T> model = models[t];
                // Round robin: thread t takes items t, t+threads, and so on. With 3 threads and 7
                // items, thread 0 describes items 0, 3 and 6.
                final int first = t;
                final int step = threads;
                futures.add(executor.submit(() -> {
                    for (int i = first; i < items.size(); i += step) {
                        // This runs on worker threads while getResults holds the lock, so items
                        // and values cannot change meanwhile. Rows go in through matrix.addRow
                        // from several threads at once, in no fixed order.
                        add(model.getDescriptors(items.get(i), false), values.get(i));
                    }
                }));
            }
            for (Future<?> f : futures) {
                // Waits for every worker, so all rows are in before fitting; rethrows the first
                // failure.
                f.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Training interrupted.", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Descriptor calculation failed: " + e.getCause(), e.getCause());
        } finally {
            // Stops the pool's threads on success and on failure alike.
            executor.shutdown();
        }
        items.clear();
        values.clear();
        R result = algorithm.fit(matrix);
        // The result is computed before clearing, so the fit sees every row.
        matrix.clear();
        return result;
    }
}
