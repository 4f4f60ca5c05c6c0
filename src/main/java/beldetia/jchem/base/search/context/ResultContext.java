package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntryID;

/**
 * Only providing information related to the result database target.
 *
 */
public interface ResultContext extends MolIndexEntryID {
	/**
	 * 
	 * @return The dissimilarity of the result. <code>0f</code> for exact matches.
	 */
	public float getDissimiliraty ();
}
