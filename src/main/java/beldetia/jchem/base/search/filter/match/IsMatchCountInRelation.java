/*
 * Accepts a target when the number of query matches found in it stands in the given relation to
 * hitLimit. accept gets the target from the supplier, and doAccept decides how many hits are
 * enough to settle the relation. It then walks the shared matcher's hit iterator only that far and
 * compares the count. A SearchException from matching or from a bad relation is rethrown as
 * FilterException.
 */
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
 * Special class to filter by match count.
 * <br><br>
 * Arguments:
 * <ul>
 * <li>matcher the matcher instance that is used to match</li>
 * <li>relation the filtering relation: valid values are =, &lt;, &gt;, &lt;=, &gt;=</li>
 * <li>hitLimit the limit </li>
 * </ul>
 */
public class IsMatchCountInRelation implements SearchFilter {
	private String relation;
	private int hitLimit;
	private CachingStructureMatcher matcher;
	
	public IsMatchCountInRelation(CachingStructureMatcher matcher,String relation,int hitLimit) {
		this.matcher = matcher;
		this.relation = relation;
		this.hitLimit = hitLimit;
	}

	@Override
	public SearchFilterResult accept(int cdId, Supplier<ChemicalStructure> target,MolIndexEntry targetMolIndexEntry) throws FilterException {
		try {
			return SearchFilterResult.fromBoolean(doAccept(target.get()));
		} catch (SearchException e) {
			throw new FilterException(e);
		}
	}

	private boolean doAccept(ChemicalStructure target) throws SearchException{
		int foundHits = 0 ;
		int hitToCollect ;

		// Counting one hit past the limit settles =, <= and >. For example, "=" with limit 2 stops
		// at 3, so a target with 5 hits counts 3 and fails. For < and >= reaching the limit itself
		// settles the result. An unknown relation throws before any matching starts.
		if(relation.equals("=") || relation.equals("<=") || relation.equals(">")) {
			hitToCollect = hitLimit + 1;
		}else if(relation.equals("<") || relation.equals(">=")){
			hitToCollect =hitLimit;
		}else {
			throw new SearchException("Illegal relation parameter\""+relation+"\".");
		}
		
		Iterator<SearchHit> matches=matcher.match(target);

        while(matches.hasNext()){
            matches.next();
            foundHits++;
            // Checked after counting, so a hitToCollect of 0 still reads one hit. For example,
            // ">=" with limit 0 counts 1 and passes, and "<" with limit 0 counts 1 and fails.
            if (foundHits >= hitToCollect){
                break;
            }
        }

		if(relation.equals("=")){
	    	return foundHits == hitLimit;
	    }else if(relation.equals("<")){
	    	return foundHits < hitLimit;
	    }else if(relation.equals("<=")){
	    	return foundHits <= hitLimit;
	    }else if(relation.equals(">")){
	        return foundHits > hitLimit;
	    }else if(relation.equals(">=")){
	    	return foundHits >= hitLimit;
		}else{
			throw new IllegalArgumentException("Illegal relation: "+relation);
		}
	}
}
