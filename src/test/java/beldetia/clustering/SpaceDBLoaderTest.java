package beldetia.clustering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A chemical space loaded row by row from stored fingerprints (embedded Derby): IDs, fingerprint
 * words, and the demo limit of 1000 structures without a cluster registration code.
 */
public class SpaceDBLoaderTest {

    private Connection con;

    @Before
    public void open() throws Exception {
        // In-memory Derby database; create=true makes it on first connect, and the table is
        // dropped after each test so the next starts empty.
        con = DriverManager.getConnection("jdbc:derby:memory:spacedb;create=true");
        try (Statement s = con.createStatement()) {
            s.executeUpdate("CREATE TABLE fp (cd_id INT, w0 INT, w1 INT)");
        }
    }

    @After
    public void close() throws Exception {
        try (Statement s = con.createStatement()) {
            s.executeUpdate("DROP TABLE fp");
        }
        con.close();
    }

    private void insert(int from, int to) throws Exception {
        try (PreparedStatement p = con.prepareStatement("INSERT INTO fp VALUES (?, ?, ?)")) {
            for (int id = from; id < to; id++) {
                p.setInt(1, id);
                // Even IDs set bits 0 and 1, odd IDs bit 0 only; w1 fills the second word of the
                // 64-bit fingerprint and stays 0.
                p.setInt(2, id % 2 == 0 ? 0b11 : 0b01);
                p.setInt(3, 0);
                p.addBatch();
            }
            p.executeBatch();
        }
    }

    private ChemicalSpace load() throws Exception {
        ConnectionHandler ch = new ConnectionHandler(con, "JChemProperties", true);
        // The ID column comes first, then the fingerprint words in order; ORDER BY makes the
        // compound index follow ID order.
        return new SpaceDBLoader(ch, "SELECT cd_id, w0, w1 FROM fp ORDER BY cd_id").loadSpace(64, 0, new float[] {1}, true);
    }

    @Test
    public void rowsBecomeCompoundsOfTheSpace() throws Exception {
        insert(10, 13);
        ChemicalSpace space = load();
        assertEquals(3, space.size());
        assertEquals(11, space.get(1).getId());
        // Bit 0 is in all of 10, 11 and 12; bit 1 only in the even 10 and 12.
        assertArrayEquals(new int[] {0, 1, 2}, space.getCompoundsWithBit(0));
        assertArrayEquals(new int[] {0, 2}, space.getCompoundsWithBit(1));
        // 10 (bits 0, 1) and 11 (bit 0): Tanimoto 1/2
        assertEquals(0.5f, space.dissimilarity(0, 1), 1e-6);
    }

    @Test
    public void demoModeStopsAfterTheLimit() throws Exception {
        // One row over the limit is enough for a refusal.
        insert(0, SpaceDBLoader.MAX_COUNT_CLUSTERING_DEMO + 1);
        try {
            load();
            fail("more than " + SpaceDBLoader.MAX_COUNT_CLUSTERING_DEMO + " structures loaded in demo mode");
        } catch (InvalidLicenseKeyException e) {
            // The refusal is recognized by its message text.
            assertTrue(e.getMessage().contains("demo mode"));
        }
    }
}
