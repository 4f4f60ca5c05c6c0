/*
 * Immutable hit flag plus dissimilarity returned by each filter; and() combines the results of
 * successive filters.
 */
package beldetia.jchem.base.search.filter;

public class SearchFilterResult {

	private final boolean isHit;
	private final float dissimilarity;
	public static final SearchFilterResult HIT = new SearchFilterResult(true, 0);
	public static final SearchFilterResult NOT_HIT = new SearchFilterResult(false, 0);

	public static SearchFilterResult fromBoolean(boolean isHit) {
		return isHit ? SearchFilterResult.HIT : SearchFilterResult.NOT_HIT;
	}

	public SearchFilterResult(boolean isHit, float dissimilarity) {
		super();
		this.isHit = isHit;
		this.dissimilarity = dissimilarity;
	}

	public boolean isHit() {
		return isHit;
	}

	public float getDissimilarity() {
		return dissimilarity;
	}

	/**
	 * The shared HIT instance acts as an identity and is matched by reference. Otherwise
	 * similarities multiply: dissimilarities 0.2 and 0.5 give similarity 0.8 × 0.5 = 0.4, so
	 * dissimilarity 0.6, and the hit flag is true only if both are hits.
	 */
	public SearchFilterResult and(SearchFilterResult other) {
		if(this == SearchFilterResult.HIT){
			return other;
		}
		if(other  == SearchFilterResult.HIT){
			return this;
		}
		final float newSimilarity = (1 - this.getDissimilarity()) * (1 - other.getDissimilarity());
		return new SearchFilterResult(this.isHit() && other.isHit(), 1 - newSimilarity);
	}


	@Override
	public String toString() {
		return String.format("hit:%b, dissimilarity:%f", isHit, dissimilarity);
	}
}
