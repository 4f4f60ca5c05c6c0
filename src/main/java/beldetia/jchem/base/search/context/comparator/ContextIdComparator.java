/*
 * Orders result contexts by ascending cd_id, subtracting the right id from the left to get the
 * sign.
 */
package beldetia.jchem.base.search.context.comparator;

import beldetia.jchem.base.search.context.ResultContext;

import java.util.Comparator;

public class ContextIdComparator implements Comparator<ResultContext> {
	
	@Override
	public int compare(ResultContext o1, ResultContext o2) {
		int l = o1.getCdId();
		int r = o2.getCdId();
		return l - r;
	}

}
