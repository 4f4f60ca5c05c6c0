/*
 * Opens and closes ConnectionHandlers for a user and a properties table name, and records the
 * calling class and a description. Serializable, so an instance can be written out with its state.
 */
package beldetia.jchem.db.distributed;

import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.SQLException;

public interface ConnectionHandlerFactory extends Serializable {
	
	public ConnectionHandler createConnectionHandler(UserInfo userInfo, String jchemPropertiesTableName, Class<?> caller, String description) throws SQLException;
	public void closeConnectionHandler(ConnectionHandler connectionHandler) throws SQLException;
	
}
