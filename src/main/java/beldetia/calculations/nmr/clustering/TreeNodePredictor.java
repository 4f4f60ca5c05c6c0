/*
 * Predicts with a tree of local models. The leaf an item falls into supplies the coefficients for
 * one shared inner predictor, and the leaf's constant is added to that predictor's output.
 */
package beldetia.calculations.nmr.clustering;

import beldetia.calculations.training.Predictor;

/**
 *
 * @param <TT> data
 * @param <V> inner results
 * @param <CT> the result of the tree 
 *
 */
public class TreeNodePredictor<TT, V, CT extends TreeNode<TT, V>> implements Predictor<TT, CT> {

	private CT results;
	private final Predictor<TT, V> innerPredictor;
	
	public TreeNodePredictor(Predictor<TT, V> innerPredictor) {
		this.innerPredictor = innerPredictor;
	}

	@Override
	public void setTrainingResults(CT results) {
		this.results = results;
	}

	@Override
	public double predict(TT item) {
		TreeNode<TT, V> node = results.getNodeFor(item);
		V coefficient = node.getCoefficient();
		// The inner predictor is reloaded on every call and keeps the last leaf's coefficients
		// afterwards; setTrainingResults must have set the tree first.
		innerPredictor.setTrainingResults(coefficient);
		return  innerPredictor.predict(item) + node.getConstant();
	}

	@Override
	public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {
		innerPredictor.setPredictOnlyTrainables(predictOnlyTrainables);
	}

	@Override
	public boolean isPredictOnlyTrainables() {
		return innerPredictor.isPredictOnlyTrainables();
	}

}
