package beldetia.jchem.db.cdmarkush;

/**
 * Marker interface to identify the default CDMarkushHandler
 * implementation.
 *
 */
public interface CDMarkushHandlerDefault extends CDMarkushHandler {

}
