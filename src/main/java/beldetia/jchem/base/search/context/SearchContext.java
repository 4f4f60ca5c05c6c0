package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;

/**
 * Gives access to further information related to the result database target.
 *
 */
public interface SearchContext extends ResultContext {

	/**
	 * Index entry of the target that this context refers to.
	 */
	public MolIndexEntry getTargetIndexEntry();
	public InputContext getInputContext();

}
