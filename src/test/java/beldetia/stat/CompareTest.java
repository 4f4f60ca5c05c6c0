package beldetia.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** compr: each object of the first library with its nearest neighbour in the second. */
public class CompareTest {

    /**
     * Objects of the first library get ids 1 to 3 in this order.
     */
    private static final String[] LIB1 = {"c1ccccc1O", "CCO", "CCCCCCCC"};
    /**
     * Objects of the second library are neighbour ids 1 to 4 in this order.
     */
    private static final String[] LIB2 = {"Cc1ccccc1", "CCCO", "c1ccccc1N", "CCCCCCC"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void comparesTwoFilesWithStatistics() throws Exception {
        File a = tmp.newFile("a.smi");
        File b = tmp.newFile("b.smi");
        Files.writeString(a.toPath(), String.join("\n", LIB1) + "\n");
        Files.writeString(b.toPath(), String.join("\n", LIB2) + "\n");
        File out = new File(tmp.getRoot(), "out.txt");
        Compare.main(new String[] {"-i", a.getPath(), b.getPath(), "-g", "-z", "-o", out.getPath()});
        List<String> lines = Files.readAllLines(out.toPath());
        // One header line, 3 object rows and 3 summary lines make 7.
        assertEquals(String.valueOf(lines), 7, lines.size());
        assertEquals("id\tminD\tnneib\tsimcnt\tavgD\tmaxD", lines.get(0));
        // phenol's nearest is aniline, ethanol's propanol, octane's heptane; every pair is within 1
        String[] nearest = {"3", "2", "4"};
        float min = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            String[] row = lines.get(i + 1).split("\t");
            // Row ids are 1-based and follow the order of the first file.
            assertEquals(String.valueOf(i + 1), row[0]);
            assertEquals(nearest[i], row[2]);
            assertEquals("4", row[3]);
            float minD = Float.parseFloat(row[1]);
            // For every row, minD <= avgD <= maxD.
            assertTrue(minD <= Float.parseFloat(row[4]) && Float.parseFloat(row[4]) <= Float.parseFloat(row[5]));
            min = Math.min(min, minD);
        }
        // The summary minimum is the smallest minD over all rows, printed as Float.toString prints
        // it.
        assertEquals("Minimum distance: " + min, lines.get(4));
        assertTrue(lines.get(5), lines.get(5).startsWith("Average distance: "));
        assertTrue(lines.get(6), lines.get(6).startsWith("Maximum distance: "));
    }

    @Test
    public void listsTheClosestSimilarObjectsInOrder() throws Exception {
        File a = tmp.newFile("a.smi");
        File b = tmp.newFile("b.smi");
        Files.writeString(a.toPath(), String.join("\n", LIB1) + "\n");
        // heptane first: with -c 1 -r octane's nearest must not give way to a later, farther one
        Files.writeString(b.toPath(), "CCCCCCC\nc1ccccc1N\nCCCO\nCc1ccccc1\n");
        File out = new File(tmp.getRoot(), "out.txt");
        // With -c 1 each list holds a single id, so simcnt is 1.
        Compare.main(new String[] {"-i", a.getPath(), b.getPath(), "-g", "-L", "-r", "-c", "1", "-w", "1:2",
            "-o", out.getPath()});
        assertEquals(List.of("id\tminD\tnneib\tsimcnt\tlist_of_similar_objects ...", "1\t0.7419355\t2\t1\t2",
            "2\t0.29411763\t3\t1\t3", "3\t0.125\t1\t1\t1"), Files.readAllLines(out.toPath()));
        // Octane's full list is 1, 3, 4, 2: heptane, propanol, toluene, aniline.
        Compare.main(new String[] {"-i", a.getPath(), b.getPath(), "-g", "-L", "-r", "-o", out.getPath()});
        // all of them, closest first
        assertEquals("3\t0.125\t1\t4\t1\t3\t4\t2", Files.readAllLines(out.toPath()).get(3));
    }

    @Test
    public void comparesTwoQueriesIntoATable() throws Exception {
        // Sends Derby's log into the temporary folder instead of the working directory.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        String url = "jdbc:derby:" + new File(tmp.getRoot(), "db").getPath();
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
        ch.setUrl(url + ";create=true");
        ch.connectToDatabase();
        try {
            DatabaseProperties.createPropertyTable(ch);
            // lib0 holds the first library reversed, so cd_id 1 is octane, 2 ethanol and 3 phenol.
            String[][] libs = {{LIB1[2], LIB1[1], LIB1[0]}, LIB2};
            for (int t = 0; t < 2; t++) {
                UpdateHandler.createStructureTable(ch, new StructureTableOptions("lib" + t, 0));
                UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, "lib" + t, null);
                for (String s : libs[t]) {
                    uh.setStructure(s);
                    uh.execute();
                }
                uh.close();
            }
            ch.getConnection().createStatement().execute(
                "CREATE TABLE res (id INT, mind REAL, nneib INT, simcnt INT)");
            // Excluding cd_id 2 drops propanol. Each result row fills the four placeholders: id,
            // mind, nneib and simcnt.
            Compare.main(new String[] {"-q", "SELECT cd_id FROM lib0", "SELECT cd_id FROM lib1 WHERE cd_id <> 2",
                "-a", "INSERT INTO res VALUES (?, ?, ?, ?)", "-t", "0.5",
                "-d", "org.apache.derby.jdbc.EmbeddedDriver", "-u", url}); // -l, -p, -P may be left out
            try (ResultSet rs = ch.getConnection().createStatement().executeQuery(
                    "SELECT id, nneib, simcnt FROM res ORDER BY id")) {
                // octane's nearest is heptane; within 0.5 ethanol (without propanol) and phenol have
                // no neighbour: NULL
                int[][] expected = {{1, 4, 1}, {2, 0, 0}, {3, 0, 0}};
                for (int[] row : expected) {
                    assertTrue(rs.next());
                    assertEquals(row[0], rs.getInt(1));
                    assertEquals(row[1], rs.getInt(2));
                    assertEquals(row[2], rs.getInt(3));
                }
                assertTrue(!rs.next());
            }
            // combined input: the table against a file
            File b = tmp.newFile("b.smi");
            Files.writeString(b.toPath(), String.join("\n", LIB2) + "\n");
            File out = new File(tmp.getRoot(), "out.txt");
            Compare.main(new String[] {"-i", b.getPath(), "-q", "SELECT cd_id FROM lib0", "-g", "-o", out.getPath(),
                "-d", "org.apache.derby.jdbc.EmbeddedDriver", "-u", url});
            assertEquals(List.of("id\tminD\tnneib\tsimcnt", "1\t0.125\t4\t4", "2\t0.29411763\t2\t4",
                "3\t0.7419355\t3\t4"), Files.readAllLines(out.toPath()));
        } finally {
            ch.close();
            try {
                // Shuts down the embedded database so its files are released before the temporary
                // folder is removed.
                DriverManager.getConnection(url + ";shutdown=true");
            } catch (SQLException expected) {
                // Derby reports a shut-down database with an exception
            }
        }
    }
}
