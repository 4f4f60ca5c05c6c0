/*
 * Binary decision tree over descriptor vectors: each inner node tests one descriptor entry against
 * a threshold, and each leaf holds a coefficient object and a constant. Items are turned into
 * descriptors by the node's training model, and findLeaf walks down to the leaf whose values are
 * returned. Setting a child also links it back to its parent.
 */
package beldetia.calculations.nmr.clustering;

import beldetia.calculations.training.TrainingModel;

public class TreeNode<T , V> {
	
	private final TrainingModel<T> converterModel;
	private TreeNode<T , V> leftNode;
	private TreeNode<T , V> rightNode;
	private TreeNode<T , V> parentNode; 
	private final int cutIndex;
	private final double cutValue;
	
	private V coefficient;
	private double constant;
	
	public TreeNode(TrainingModel<T> model, int cutIndex , double cutValue) {
		this.cutIndex = cutIndex;
		this.cutValue = cutValue;
		this.converterModel = model; 
	}

	public TreeNode<T , V> getLeftNode() {
		return leftNode;
	}

	public void setLeftNode(TreeNode<T , V> leftNode) {
		this.leftNode = leftNode;
		// The child must be non-null, because its parent link is set here.
		this.leftNode.setParentNode(this);
	}

	public TreeNode<T , V> getRightNode() {
		return rightNode;
	}

	public void setRightNode(TreeNode<T , V> rightNode) {
		this.rightNode = rightNode;
		this.rightNode.setParentNode(this); 
	}

	public TreeNode<T , V> getParentNode() {
		return parentNode;
	}

	public void setParentNode(TreeNode<T , V> parentNode) {
		this.parentNode = parentNode;
	}

	public V getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(V coefficient) {
		this.coefficient = coefficient;
	}

	public int getCutIndex() {
		return cutIndex;
	}

	public double getCutValue() {
		return cutValue;
	}

	public TrainingModel<T> getConverterModel() {
		return converterModel;
	}
	
	public V getCoefficientFor(T data){
		return getCoefficientFor(this.converterModel.getDescriptors(data, true));
	}
	
	public V getCoefficientFor(double[] descriptor){
		return findLeaf(descriptor).getCoefficient();
	}
	
	public boolean isLeaf(){
		return getLeftNode() == null && getRightNode() == null;
	}
	
	protected TreeNode<T , V> findLeaf(double[] descriptor){
		if (isLeaf()){
			return this;
		}
		if (descriptor != null && descriptor.length > cutIndex){
			// Entries at or below the threshold go left: with cutIndex 2 and cutValue 0.5,
			// descriptor {1, 4, 0.5} goes left and {1, 4, 0.6} goes right.
			if (descriptor[cutIndex] <= cutValue){
				return getLeftNode().findLeaf(descriptor);
			}
			else
				return getRightNode().findLeaf(descriptor);
		}
		else{
			// A null descriptor, or one too short to have an entry at cutIndex, returns null
			// instead of a leaf.
			return null;
		}
	}
	
	public int getCoeffcientCount(){
		// Counts leaves, one coefficient per leaf; each inner node is expected to have both
		// children.
		if (isLeaf()){
			return 1;
		}
		else{
			return getLeftNode().getCoeffcientCount() + getRightNode().getCoeffcientCount();
		}
	}

	public double getConstant() {
		return constant;
	}

	public void setConstant(double constant) {
		this.constant = constant;
	}
	
	public double getConstantFor(T data){
		return getConstantFor(this.converterModel.getDescriptors(data, true));
	}
	
	public double getConstantFor(double[] descriptor){
		return findLeaf(descriptor).getConstant();
	}
	
	public TreeNode<T , V> getNodeFor(T data){
		return getNodeFor(this.converterModel.getDescriptors(data, true));
	}
	
	public TreeNode<T , V> getNodeFor(double[] descriptor){
		return findLeaf(descriptor);
	}
}
