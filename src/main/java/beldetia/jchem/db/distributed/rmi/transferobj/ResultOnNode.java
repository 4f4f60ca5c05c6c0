/*
 * Serializable carrier for what a node search returns: a list of result contexts and, separately,
 * a Throwable. Both stay null until their setters are called.
 */
package beldetia.jchem.db.distributed.rmi.transferobj;

import beldetia.jchem.base.search.context.ResultContext;

import java.io.Serializable;
import java.util.List;

public class ResultOnNode implements Serializable {
	private static final long serialVersionUID = -5494851443653048136L;
	private List<ResultContext> iSContext;
	private Throwable exception;
	
	public List<ResultContext> getResultContexts() {
		return iSContext;
	}
	public void setResultContexts(List<ResultContext> iSContext) {
		this.iSContext = iSContext;
	}
	
	public Throwable getException() {
		return exception;
	}
	public void setException(Throwable exception) {
		this.exception = exception;
	}
	
	@Override
	public String toString() {
		// Prints null as the size when no context list is set, so toString does not fail on an
		// unset result.
		return "context size: " + (iSContext == null ? null : iSContext.size()) + ", exception: " + exception;
	}
}
