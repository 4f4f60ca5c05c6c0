package beldetia.jchem.cartridge.servlets.search.distributed;

import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.db.distributed.ConnectionHandlerFactory;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Gives the distributed search nodes database connections of the JChem Server's connection
 * pools, under the user of the request.
 */
public class JccConnectionHandlerFactory implements ConnectionHandlerFactory {
    /**
     * Fixed, as the factory is serialized. Changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public ConnectionHandler createConnectionHandler(UserInfo userInfo, String jchemPropertiesTableName,
            Class<?> caller, String description) throws SQLException {
        try {
            return JccConnectionManager.getInstance().createConnectionHandler(userInfo,
                    jchemPropertiesTableName, ModuleInfo.create(caller, description));
        } catch (IOException e) {
            // The interface declares only SQLException; the IOException is kept as the cause.
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public void closeConnectionHandler(ConnectionHandler connectionHandler) throws SQLException {
        // Handed back to the same manager that created it.
        JccConnectionManager.getInstance().closeFix(connectionHandler);
    }
}
