/*
 * Walks the hits of every query enumerant by draining a QueryEnumerantHitIterator and moving it to
 * its next enumerant whenever it runs dry. hasNext fetches one hit ahead into a cache, and next
 * hands that hit out first. Once the inner iterator has neither hits nor enumerants left, the
 * blocked flag stops both methods, and next then returns null instead of throwing.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.SearchEnumerator;
import beldetia.sss.search.MolSearch;
import beldetia.standardizer.Standardizer;

import java.util.Iterator;

/**
 * An iterator for iterating over all hits of a query.
 */
public final class AllHitIterator implements Iterator<Hit> {

	private Hit hit = null;

	private boolean blocked = false;

	private QueryEnumerantHitIterator q;


	public AllHitIterator(SearchEnumerator enumerator, Standardizer standardizer, MolSearch searcher) {
		q = new QueryEnumerantHitIterator(enumerator, standardizer, searcher);
	}
	
	public AllHitIterator(SearchEnumerator enumerator, Standardizer standardizer, MolSearch searcher, int maxhitcount){
		q = new QueryEnumerantHitIterator(enumerator, standardizer, searcher, maxhitcount);
	}
	

	public boolean hasNext() {
		if (blocked)
			return false;
		if (this.hit == null) {
			this.hit = next();
		}
		return this.hit != null;
	}

	public Hit next() {
		if (blocked)
			return null;
		if (this.hit != null) {
			Hit cached = this.hit;
			this.hit = null;
			return cached;
		}
		// This is a loop because an enumerant can yield no hits at all. Setting blocked after the
		// last enumerant ends it.
		while ((this.hit == null) && !blocked) {
			this.hit = q.next();
			if ((this.hit != null) || q.nextEnumerant()) {
			} else {
				blocked = true;
			}
		}

		Hit found = this.hit;
		this.hit = null;
		return found;
	}

	public void remove() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
