/*
 * A hit-finding exception that remembers the session and scan it arose in, so a caller holding the
 * failing row id and cd_id can file it in the process-wide error cache.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.rmi.impl.errcache.ErrorCacheImpl;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartLogFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;
import beldetia.jchem.cartridge.util.hitfinder.HitException;

public class EvaluationException 
	extends HitException {

	private String sessionId;
	private long scanId;
	
	public EvaluationException(String message, EvalChemTermInfo evalInfo) {
		super(message);
		this.sessionId = evalInfo.getSessionInfo().getSessionId();
		this.scanId = evalInfo.getScanId();
	}
	
	@Override
	public void createErrorRecord(String rowid, int cdId) {
		// The record holds scan id, row id, cd_id, this exception's stack trace and message,
		// stored under the session id.
		ErrorCacheImpl.instance().addErrorRecord(this.sessionId, 
			new ErrorRecord(this.scanId , rowid, cdId, 
					JCartLogFunctions.stackTrace(this), this.getMessage()));
	}

}
