package beldetia.jchem.cartridge.servlets.search;

/**
 * 
 * For legacy support for getErrors method. Pre-caches the errors.
 * 
 * 
 * @deprecated For legacy support for getErrors method. Pre-caches the errors.
 */
@Deprecated
public class DeferredErrorHandler {

	
	/**
	 * Constructor
	 * 
	 * @param sessionId    the id of session 
	 * @param scanId       the id of scan
	 */
	public DeferredErrorHandler(String sessionId, long scanId) {
		//nop here
	}

	/**
	 * Process a given query 
	 * 
	 * @param query the query as string
	 */
	public void cacheErrors(String query) {		
		//nop here
	}
				
}
