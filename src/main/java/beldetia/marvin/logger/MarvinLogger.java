/*
 * Gives access to a java.util.logging Logger that is looked up by this class's fully qualified
 * name.
 */
package beldetia.marvin.logger;

import java.util.logging.Logger;

public class MarvinLogger extends Logger {

	protected MarvinLogger(String name, String resourceBundleName) {
		super(name, resourceBundleName);
	}
		
	public static Logger getMarvinLogger() {
		return Logger.getLogger(MarvinLogger.class.getName());
	}
	
}
