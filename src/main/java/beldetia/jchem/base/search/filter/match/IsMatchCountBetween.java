package beldetia.jchem.base.search.filter.match;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Supplier;

import java.util.Iterator;

/**
 * Filters by match count.
 * <br><br>
 * Arguments:
 * <ul>
 * <li>matcher the matcher instance that is used to match</li>
 * <li>hitLimitLow the lower limit of hit count</li>
 * <li>isLowerLimitIncluded whether lower limit is inclusive or not</li>
 * <li>hitLimitHigh the higher limit of hit count</li>
 * <li>isHigherLimitIncluded whether higher limit is inclusive or not</li>
 * </ul>
 */
public class IsMatchCountBetween implements SearchFilter {
	private int hitLimitLow;
	private boolean isLowerLimitIncluded;
	private int hitLimitHigh;
	private boolean isHigherLimitIncluded;
	private CachingStructureMatcher matcher;

	public IsMatchCountBetween(CachingStructureMatcher matcher, int hitLimitLow,boolean isLowerLimitIncluded,int hitLimitHigh,boolean isHigherLimitIncluded) {
		this.matcher = matcher;
		this.hitLimitLow = hitLimitLow;
		this.isLowerLimitIncluded = isLowerLimitIncluded;
		this.hitLimitHigh = hitLimitHigh;
		this.isHigherLimitIncluded = isHigherLimitIncluded;
	}
	

	@Override
	public SearchFilterResult accept(int cdId, Supplier<ChemicalStructure> target,MolIndexEntry targetMolIndexEntry) throws FilterException {
		try {
			return SearchFilterResult.fromBoolean(doAccept(cdId,target,targetMolIndexEntry));
		} catch (SearchException e) {
			throw new FilterException(e);
		}
	}
	

	/**
	 * Open limits are turned into a closed interval. For example, low 2 exclusive and high 5
	 * exclusive become [3, 4]. Integer.MAX_VALUE counts as having no upper limit and is never
	 * decremented.
	 */
	private boolean doAccept(int cdId, Supplier<ChemicalStructure> target,MolIndexEntry targetMolIndexEntry) throws FilterException,SearchException {
		int foundHits = 0;
		int low = hitLimitLow;
		int high = hitLimitHigh;
		//convert to the closed interval [low, high]
		if(!isLowerLimitIncluded) {
			low += 1;
		}
		if((!isHigherLimitIncluded) && high != Integer.MAX_VALUE) {
			high -= 1;
		}
		// An empty interval, such as (3, 4), rejects the target without running any match.
		if (low > high){
			return false;
		}
		// With no upper limit, only the lower limit has to be checked.
		if(high==Integer.MAX_VALUE){
			return new IsMatchCountInRelation(matcher,">=",low).accept(cdId,target,targetMolIndexEntry).isHit();
		}

		// Collecting one hit more than high is enough to tell that the count is above the range.
		// With [3, 4], at most 5 hits are fetched.
		int hitToCollect = high + 1;

		Iterator<SearchHit> matches=matcher.match(target.get());
        while(matches.hasNext()&& foundHits < hitToCollect){
            foundHits ++;
            matches.next();
        }

        return (low<= foundHits && foundHits <= high);
	}
}
