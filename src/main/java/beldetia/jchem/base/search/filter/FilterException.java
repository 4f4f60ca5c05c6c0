/*
 * Checked exception wrapping the cause of a failed filter evaluation.
 */
package beldetia.jchem.base.search.filter;

public class FilterException extends Exception {

	private static final long serialVersionUID = -6422391446185410668L;

	public FilterException(Throwable cause) {
		super(cause);
	}
}
