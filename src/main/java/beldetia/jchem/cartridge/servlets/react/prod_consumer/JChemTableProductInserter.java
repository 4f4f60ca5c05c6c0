package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.formats.MolExporter;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.interop.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Inserts the products into a JChem structure table, with its fingerprints and other index
 * data, and the product's id into the id column if one is named. Committed at the end.
 */
public class JChemTableProductInserter extends ProductConsumer {
    private final ConnectionHandler ch;
    private final UpdateHandler updateHandler;
    private final String outFormat;
    private final boolean withId;

    public JChemTableProductInserter(SessionInfo userInfo, String tableName, String outFormat,
            String jchemPropertiesTable, String productIdColumn, SynthCodeInfo synthCodeInfo)
            throws SQLException, IOException {
        super(synthCodeInfo);
        this.outFormat = outFormat;
        // A null id column means no ids are computed or stored.
        this.withId = productIdColumn != null;
        ch = JccConnectionManager.getInstance().createConnectionHandler(userInfo, jchemPropertiesTable,
                ModuleInfo.create(JChemTableProductInserter.class, "insert products"));
        try {
            // The id column is the handler's only additional column, so it is column 1 in
            // setValueForAdditionalColumn.
            updateHandler = new UpdateHandler(ch, UpdateHandler.INSERT, tableName, withId ? productIdColumn : null);
        } catch (SQLException e) {
            // The constructor fails, so no cleanup() will ever release this connection handler; it
            // is closed here.
            JccConnectionManager.getInstance().closeFix(ch);
            throw e;
        }
    }

    @Override
    public void consume(Molecule[] products) throws Exception {
        tagReactionId(products);
        // One id per product, in the same order as the products array.
        String[] ids = withId ? synthCodeInfo.getProductIds(products) : null;
        for (int i = 0; i < products.length; i++) {
            updateHandler.setStructure(MolExporter.exportToFormat(products[i], outFormat));
            if (withId) {
                updateHandler.setValueForAdditionalColumn(1, ids[i]);
            }
            // Each product is inserted on its own. Nothing is committed before cleanup().
            updateHandler.execute();
        }
    }

    /** Commits the products. */
    @Override
    public void cleanup() throws SQLException {
        try {
            updateHandler.close();
            // The handler is closed before the commit, so its pending work is part of the commit.
            ch.getConnection().commit();
        } finally {
            // The connection handler is handed back also when closing or committing fails.
            JccConnectionManager.getInstance().closeFix(ch);
        }
    }
}
