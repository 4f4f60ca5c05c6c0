package beldetia.jchem.db.distributed;

import java.rmi.RemoteException;

/**
 * In order to keep the Search I/F simple and also not to expose and delegate
 * the individual rmi exceptions raised from nodes towards to client,
 * whenever anything goes wrong with the execution in the distributed search then
 * it is transferred to the client in this same global exception type.
 */
public class SearchDistributionException extends RemoteException {

    /**
     * Keeps the serialized form stable when the exception crosses RMI.
     */
    private static final long serialVersionUID = -7208367968521844525L;

	public SearchDistributionException() {
	}

	public SearchDistributionException(String s, Throwable ex) {
		super(s, ex);
	}

	public SearchDistributionException(String s) {
		super(s);
	}
}
