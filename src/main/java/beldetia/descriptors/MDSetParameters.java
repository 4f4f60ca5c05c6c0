/*
 * Stores, for each descriptor slot of a set, a weight used when combining dissimilarities and a
 * metric index, plus optional user-data weights. Count-based constructors start every weight at 1,
 * while array-based ones keep the given arrays by reference.
 */
package beldetia.descriptors;

public class MDSetParameters {
	protected float[] weights = null;
	protected float[] userDataWeights = null;
	protected int[] metricIndex = null;
		
	public MDSetParameters() {		
	}
	
	public MDSetParameters(int nDescr) {
		weights = new float[nDescr];
		metricIndex = new int[nDescr];
		initWeights();
	}
	
	public MDSetParameters(int nDescr, int nUserData) {
		weights = new float[nDescr];
		userDataWeights = new float[nUserData];
		metricIndex = new int[nDescr];
		initWeights();
	}
		
	public MDSetParameters(float[] weights, int[] metricIndex) {
		this.weights = weights;
		this.metricIndex = metricIndex;
	}
	
	public MDSetParameters(float[] weights, float[] userDataWeights, int[] metricIndex) {
		this.weights = weights;
		this.userDataWeights = userDataWeights;
		this.metricIndex = metricIndex;
	}
		
	/**
	 * Fresh arrays are zero-filled, so weights stay 0 until set, unlike with the count-based
	 * constructors.
	 */
	public void setSize(int nDescr) {
		weights = new float[nDescr];
		metricIndex = new int[nDescr];
	}
	
	public void setSize(int nDescr, int nUserData) {
		weights = new float[nDescr];
		metricIndex = new int[nDescr];
		userDataWeights = new float[nUserData];
	}
	
	public void setWeights(float[] weights) {
		this.weights = weights;
	}
	
	public void setUserDataWeights(float[] weights) {
		userDataWeights = weights;
	}
	
	public void setMetricIndices(int[] metricIndices) {
		metricIndex = metricIndices;
	}
	
	public void setWeight(int earmarkedIndex, float w) {
		weights[earmarkedIndex] = w;
	}
	
	public void setUserDataWeight(int index, float w) {
		userDataWeights[index] = w;
	}
	
	public void setMetricIndex(int earmarkedIndex, int mi) {
		metricIndex[earmarkedIndex] = mi;
	}
	
	/**
	 * Reports the number of weights; throws NullPointerException if the no-argument constructor
	 * was used and no size was set.
	 */
	public int size() {
		return weights.length;
	}
	
	public float getWeight(int index) {
		return weights[index];
	}
	
	public float getUserDataWeight(int index) {
		return userDataWeights[index];
	}
	
	public int getMetricIndex(int index) {
		return metricIndex[index];
	}
	
	/**
	 * User-data weights are filled only when that array was allocated, as in the two-count
	 * constructor.
	 */
	private void initWeights() {
		for (int i=0; i < weights.length; i++) {
			weights[i] = 1;
		}
		
		if (userDataWeights != null) {
			for (int i=0; i < userDataWeights.length; i++) {
				userDataWeights[i] = 1;
			}
		}
	}
	
}
