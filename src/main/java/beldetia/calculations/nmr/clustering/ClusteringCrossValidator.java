/*
 * Runs k-fold cross-validation of a clustered model. Items are stored with their experimental
 * values, and their indices are split into consecutive blocks. For each block the shared trainer
 * learns from everything outside it, and the block is then predicted. R² is printed per fold, and
 * the pooled value over all held-out predictions is returned.
 */
package beldetia.calculations.nmr.clustering;

import beldetia.calculations.training.Stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClusteringCrossValidator<TT, CT> {

	ClusteringTrainer<TT, CT> trainer;

	ClusteringPredictor<TT, CT> predictor;

	List<TT> data = new ArrayList<>();

	List<Double> expValues = new ArrayList<>();

	public ClusteringCrossValidator(ClusteringTrainer<TT, CT> trainer, ClusteringPredictor<TT, CT> predictor) {
		this.trainer = trainer;
		this.predictor = predictor;
	}

	public void add(TT data, double expValue) {
		this.data.add(data);
		this.expValues.add(expValue);
	}

	public double crossValidate(int fold) {
		List<List<Integer>> cuts = cutData(fold);
		double[] predicted = new double[data.size()];
		double[] experimental = new double[data.size()];
		int index = 0;

		for (int i = 0; i < cuts.size(); i++) {
			System.out.println("\n" + (i+1) + " / " + cuts.size() + " (" + cuts.get(i).size() + " db) \n");
			List<Double> prediction = validate(cuts.get(i));

			double[] tmpPred = new double[prediction.size()];
			double[] tmpExp = new double[prediction.size()];

			for (int j = 0; j < prediction.size(); j++) {
				predicted[index] = prediction.get(j);
				// Blocks are consecutive and in order, so the running index equals the item's own
				// index, which keeps each prediction paired with its experimental value.
				experimental[index] = expValues.get(index);

				tmpPred[j] = predicted[index];
				tmpExp[j] = experimental[index];

				index++;
			}
			System.out.println("R2: " + Stat.pearsonR2(tmpExp, tmpPred));
		}

		return Stat.pearsonR2(predicted, experimental);
	}

	public List<Double> validate(List<Integer> except) {

		Map<AbstractCluster<TT>, CT> coefficient = train(except);

		List<Double> prediction = new ArrayList<>();
		for (int i = 0; i < except.size(); i++) {
			prediction.add(predict(coefficient, data.get(except.get(i))));
		}
		return prediction;
	}

	private Map<AbstractCluster<TT>, CT> train(List<Integer> except) {
		for (int i = 0; i < data.size(); i++) {
			if (!except.contains(i)) {
				trainer.add(data.get(i), expValues.get(i));
			}
		}

		return trainer.getResults();
	}

	private double predict(Map<AbstractCluster<TT>, CT> coeff, TT data) {
		predictor.setTrainingResults(coeff);
		return predictor.predict(data);
	}

	private List<List<Integer>> cutData(int fold) {
		// Makes consecutive blocks of size/fold indices, with the remainder as a final block: 10
		// items and fold 3 give count 3 and blocks 0-2, 3-5, 6-8 and 9, which is four folds.
		int count = expValues.size() / fold;
		List<List<Integer>> cuts = new ArrayList<>();
		for (int i = 0; i < expValues.size() / count + 1; i++) {
			List<Integer> cut = new ArrayList<>();
			for (int j = 0; j < count && (i * count + j) < expValues.size(); j++) {
				cut.add(i * count + j);
			}
			// When the size divides evenly the last pass collects nothing, for example 9 items
			// with fold 3, and that block is dropped here.
			if (!cut.isEmpty()) {
				cuts.add(cut);
			}
		}

		return cuts;
	}
}
