package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.formats.MolExporter;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.SessionInfo;
import beldetia.jchem.interop.reactor.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Inserts the products into a plain table: each product, in the requested format, into the
 * product column, and its id (see the productIdTag option) into the id column if one is named.
 * The rows are inserted in batches and committed at the end.
 */
public class PlainTableProductInserter extends ProductConsumer {
    private static final int BATCH_SIZE = 100;

    private final Connection connection;
    private final PreparedStatement insert;
    private final String outFormat;
    private final boolean withId;
    /**
     * Rows added since the last executeBatch, counted across consume calls.
     */
    private int batched;

    public PlainTableProductInserter(SessionInfo userInfo, String tableName, String outFormat,
            String productColumn, String productIdColumn, SynthCodeInfo synthCodeInfo) throws SQLException {
        super(synthCodeInfo);
        // The insert has no other target column, so the product column is required.
        if (productColumn == null) {
            throw new IllegalArgumentException("The product column of table " + tableName + " must be given");
        }
        this.outFormat = outFormat;
        this.withId = productIdColumn != null;
        connection = JccConnectionManager.getInstance().getConnection(userInfo,
                ModuleInfo.create(PlainTableProductInserter.class, "insert products"));
        // Names go into the SQL text as given; only the values are bound, e.g. "insert into T (P,
        // ID) values (?, ?)".
        String sql = "insert into " + tableName + " (" + productColumn
                + (withId ? ", " + productIdColumn + ") values (?, ?)" : ") values (?)");
        insert = connection.prepareStatement(sql);
    }

    @Override
    public void consume(Molecule[] products) throws Exception {
        tagReactionId(products);
        String[] ids = withId ? synthCodeInfo.getProductIds(products) : null;
        for (int i = 0; i < products.length; i++) {
            insert.setString(1, MolExporter.exportToFormat(products[i], outFormat));
            if (withId) {
                insert.setString(2, ids[i]);
            }
            insert.addBatch();
            // Every 100th row sends the batch and resets the counter, so at most 99 rows wait for
            // cleanup().
            if (++batched >= BATCH_SIZE) {
                insert.executeBatch();
                batched = 0;
            }
        }
    }

    /** Inserts the rest and commits. */
    @Override
    public void cleanup() throws SQLException {
        try {
            // Skips sending when nothing was added since the last batch.
            if (batched > 0) {
                insert.executeBatch();
            }
            // The only commit. If anything fails before it, the rows are not committed by this
            // object.
            connection.commit();
        } finally {
            // Nested so the connection is handed back even if closing the statement fails.
            try {
                insert.close();
            } finally {
                JccConnectionManager.getInstance().closeFix(connection);
            }
        }
    }
}
