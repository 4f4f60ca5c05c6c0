/*
 * Columnwise search context that reports the dissimilarity fixed at construction, instead of the
 * parent's 0.
 */
package beldetia.jchem.base.search.context;

public class ColumnwiseSimilaritySearchContext extends ColumnwiseSearchContext {

	private final float dissimilarity;

	public ColumnwiseSimilaritySearchContext(ConfigurationContext configContext, int index, float dissimilarity) {
		super(configContext, index);
		this.dissimilarity = dissimilarity;
	}

	@Override
	public float getDissimiliraty() {
		return this.dissimilarity;
	}
	@Override
	public String toString() {
		return "CWSSC#"+this.getCdId()+":"+this.getDissimiliraty();
	}
}
