/*
 * Pairs a search hit with the query molecule that produced it. Because the constructor is
 * package-private, only code in this package can create one.
 */
package beldetia.hitdisplay;

import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

public class Hit {

	private SearchHit searchHit;
	
	private Molecule searchQuery;

	Hit(SearchHit hit, Molecule query) {
		searchHit = hit;
		searchQuery = query;
	}

	public SearchHit getSearchHit() {
		return searchHit;
	}

	public Molecule getSearchQuery() {
		return searchQuery;
	}


	
}
