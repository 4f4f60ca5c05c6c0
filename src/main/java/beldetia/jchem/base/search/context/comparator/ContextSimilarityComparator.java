/*
 * Orders result contexts by ascending dissimilarity, so the most similar come first, and falls
 * back to the inherited id order when two dissimilarities are equal.
 */
package beldetia.jchem.base.search.context.comparator;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.Comparator;

public class ContextSimilarityComparator extends ContextIdComparator implements Comparator<ResultContext>{
	@Override
	public int compare(ResultContext o1, ResultContext o2) {
		float l = o1.getDissimiliraty();
		float r = o2.getDissimiliraty();
		if(l == r){
			return super.compare(o1, o2);
		}
		return l < r? -1: 1;
	}
}
