package beldetia.jchem.base.search.filter.match;

import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.sss.matcher.StructureMatcher;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;
import beldetia.util.EmptyArrays;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.collect.AbstractIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CachingStructureMatcher is a caching stateful helper object on StructureMatcher.
 * In each moments CachingStructureMatcher is a search context which is 
 * bound to a specific query and target.
 *  
 */
public class CachingStructureMatcher {
	
	private final StructureMatcher matcher;        // wrapped StructureMatcher object
	private final boolean isTautomerSearchUsingGeneric; // whether tautomer search is performed, and query is generic


	private ChemicalStructure currentTarget;
	private List<SearchHit> elementCache = new ArrayList<SearchHit>();
	private boolean nullReached;
    
	/**
	 * Creates a CachingStructureMatcher.
	 * 
	 * @param query the query molecule object 
	 * @param searcher a StructureMatcher instance to cache
	 * @param isTautomerSearchUsingGeneric from in the search config
	 */
    public CachingStructureMatcher(final Molecule query, final StructureMatcher searcher, final boolean isTautomerSearchUsingGeneric) {
    	this.matcher = searcher;
    	this.matcher.setQuery(query, EmptyArrays.INT);        	
    	this.isTautomerSearchUsingGeneric = isTautomerSearchUsingGeneric;    	
    }	

	
    /**
    * Initiates a matching process.
    * 
    * @param target The target molecule
    * @return Returns an iterator. Only one matching process can be bound to a
    * target molecule. If a new iteration is started, the previous iterator must not be used any more (or rather the new iterator must be returned by calling this method)
    */
    public Iterator<SearchHit> match (final ChemicalStructure target) {
        setTarget(target);

        return new MatchIterator();
    }

    
    /**
     * Targets are compared by identity, so passing the same object again keeps the cached hits.
     * Any other object, even an equal one, resets the matcher, empties the cache and invalidates
     * iterators created earlier.
     */
    private void setTarget(final ChemicalStructure target) {
        if (currentTarget != target) {
            if(isTautomerSearchUsingGeneric) {
                 matcher.setOrigTargetMayBeMarkush(ExpansionUtilHelper.isMarkushMolecule(target.asMolecule()));
            }
            matcher.setTarget(target, EmptyArrays.INT);
            currentTarget = target;   
            // A fresh list rather than clear() is used here, so a list already handed out is left
            // untouched.
            elementCache = new ArrayList<SearchHit>();
            nullReached = false;
        }
    }

    public boolean isMatching(final ChemicalStructure target) throws SearchException {
    	setTarget(target);
    	return matcher.isMatching();
    }
    
    /**
     * Returns the hit at the given position, computing hits lazily in order. The first hit must
     * come from findFirstHit and each later one from findNextHit, so the cache size decides which
     * call is made. Returns null past the last hit. Once that happens, nullReached stops further
     * calls to the matcher.
     */
    private SearchHit get(final int index) throws SearchException {
        if (index < elementCache.size()) {
            return elementCache.get(index);
        }
        
        if (nullReached) {
            return null;
        }
        
        SearchHit nextElement ;
        if(elementCache.size() == 0) {
        	nextElement = matcher.findFirstHit();
        }else {
        	nextElement = matcher.findNextHit();
        }
        
        if (nextElement != null) {
            elementCache.add(nextElement);
        } else {
            nullReached = true;
        }
        return nextElement;
    }
    
       
    /**
     * Each iterator keeps its own position, so several iterators over the same target share the
     * cache and each one still sees every hit from the start.
     */
    private class MatchIterator extends AbstractIterator<SearchHit> {
            
            
        private int state = 0;
        private ChemicalStructure myTarget;
            
            
        
        public MatchIterator() {
            this.myTarget = currentTarget;
        }
            
            
        @Override
		protected SearchHit computeNext() {

            // This fails fast if setTarget switched to another target, because the cache now holds
            // hits for that target.
            checkState();
            
            try {
                final SearchHit next = get(state);
                state++;
                if (next == null) {
                    endOfData();
                }
                return next;
            } catch (SearchException ex) {
                // computeNext cannot throw checked exceptions, so SearchException is wrapped in an
                // unchecked exception.
                throw new RuntimeException(ex);
            }
        }
            
            
        private void checkState() {
            if (myTarget != CachingStructureMatcher.this.currentTarget) {
                throw new IllegalStateException("The target has been changed since this iterator was created.");
            }
        }
    }
}
