package beldetia.jchem.base.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.jchem.Command;
import beldetia.jchem.Search;
import beldetia.jchem.Unique;
import beldetia.jchem.base.search.context.ResultContext;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.distributed.ConnectionHandlerFactory;
import beldetia.jchem.db.distributed.DistributedNodesInSameJvm;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.DistributedTableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.jchem.db.util.DefaultTimer;
import beldetia.license.LicenseException;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Structure tables on embedded Derby: the "JChem Base" licence is in force; the search behind it. */
public class TableSearchTest {

    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;
    private ConnectionHandler ch;

    @Before
    public void database() throws Exception {
        // as in a JVM of its own: a JChem Server started by an earlier test leaves caches reading ROWIDs
        CacheRegistrationUtil.setRowIdNeeded(false);
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        // The URL keeps create=true because shutdown builds the shutdown URL by replacing that
        // text.
        url = "jdbc:derby:" + new File(tmp.getRoot(), "db").getPath() + ";create=true";
        ch = connect();
        DatabaseProperties.createPropertyTable(ch);
        UpdateHandler.createStructureTable(ch, new StructureTableOptions("mols", 0));
        // These get cd_id 1 to 3 in this order; toluene (2) is the expected hit later.
        insert("mols", "Oc1ccccc1", "Cc1ccccc1", "CCO");
    }

    @After
    public void shutdown() throws Exception {
        // The connection is closed before Derby is shut down.
        ch.close();
        try {
            DriverManager.getConnection(url.replace("create=true", "shutdown=true"));
        } catch (SQLException expected) {
            // Derby reports a shut-down database with an exception
        }
    }

    private ConnectionHandler connect() throws SQLException {
        ConnectionHandler h = new ConnectionHandler();
        h.setDriver(DRIVER);
        h.setUrl(url);
        try {
            // Wrapped so that callers, including the ConnectionHandlerFactory below, only need to
            // declare SQLException.
            h.connectToDatabase();
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        return h;
    }

    private void insert(String table, String... smiles) throws Exception {
        // One handler is used for every row and closed once.
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, table, null);
        for (String s : smiles) {
            uh.setStructure(s);
            uh.execute();
        }
        uh.close();
    }

    private static void assertJChemBaseRefusal(Throwable e) {
        Throwable t = e;
        while (t != null && !(t instanceof LicenseException)) {
            t = t.getCause();
        }
        assertTrue(String.valueOf(e), t instanceof LicenseException);
        assertEquals("JChem Base", ((LicenseException) t).getProduct());
    }

    @Test
    public void jcsearchOnATableIsRefused() {
        String home = System.getProperty("user.home");
        // The "t ... -s" run saves its connection settings under user.home, where jcsearch, given
        // only DB:mols, finds them; the real home is restored in finally.
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            Command.mainWithoutExit(new String[] {"t", "--driver", DRIVER, "--dburl", url, "-s"});
            Search.mainWithoutExit(new String[] {"-q", "c1ccccc1", "DB:mols"}, 2);
            fail("searched without a licence");
        } catch (RuntimeException e) {
            assertJChemBaseRefusal(e);
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /** Runs the search as MolSetSearch.search does once its licence check has passed. */
    private List<Integer> searchBehindTheCheck(String table, String query) throws Exception {
        CurrentTargetCollection tc = MolSetSearchFactory.createTargetCollection(ch, new CachedTargetCollectionMetaData(
            PersistenceObjectFactory.createStructureCollectionMetaData(ch, false, table)));
        MolSetSearch s = MolSetSearchFactory.createSearch(ch, tc, new JChemSearchOptions(2), null, null);
        s.setQueryStructure(MolImporter.importMol(query));
        // The private steps are called in the order search runs them, each result feeding the
        // next: initSearchOptions, readQuery, init, searchCore.
        Method m = MolSetSearch.class.getDeclaredMethod("initSearchOptions");
        m.setAccessible(true);
        JChemSearchOptions options = (JChemSearchOptions) m.invoke(s);
        m = MolSetSearch.class.getDeclaredMethod("readQuery", StructureCollectionType.class);
        m.setAccessible(true);
        Object queryData = m.invoke(s, tc.getMetaData().getCollectionType());
        m = MolSetSearch.class.getDeclaredMethod("init", TargetCollectionMetaData.class, JChemSearchOptions.class,
            MolSetSearchQueryData.class);
        m.setAccessible(true);
        Object initialized = m.invoke(s, tc.getMetaData(), options, queryData);
        m = MolSetSearch.class.getDeclaredMethod("searchCore", TargetCollection.class, MolSetSearchInitializedData.class,
            MolSetSearchTimeRelated.class, ResultContainer.class, List.class, MolSetSearch.FirstEnumerateHolder.class,
            MolSetSearchQueryData.class);
        m.setAccessible(true);
        ResultContainerList results = new ResultContainerList();
        m.invoke(s, tc, initialized, new MolSetSearchTimeRelated(new DefaultTimer(0L)), results,
            Collections.emptyList(), null, queryData);
        // The target collection is closed once the search has filled results.
        tc.close();
        List<Integer> ids = new ArrayList<>();
        for (ResultContext r : results.getResults()) {
            ids.add(r.getCdId());
        }
        return ids;
    }

    /** An "any structures" table (type 2, jcunique's) keeps each row's SMILES, formula and hash. */
    @Test
    public void tableSearchBehindTheCheck() throws Exception {
        UpdateHandler.createStructureTable(ch, new StructureTableOptions("anys", 2));
        insert("anys", "Oc1ccccc1", "Cc1ccccc1", "CCO");
        Set<Integer> hashes = new HashSet<>();
        try (ResultSet rs = ch.getConnection().createStatement().executeQuery(
                "SELECT cd_smiles, cd_formula, cd_hash FROM anys ORDER BY cd_id")) {
            for (String formula : new String[] {"C6H6O", "C7H8", "C2H6O"}) {
                assertTrue(rs.next());
                // A stored SMILES is more than a couple of characters for these structures.
                assertTrue(rs.getString(1).length() > 2);
                assertEquals(formula, rs.getString(2));
                hashes.add(rs.getInt(3));
            }
        }
        // Three different structures must give three different hashes.
        assertEquals(3, hashes.size());
        for (String table : new String[] {"mols", "anys"}) {
            // In both table types, toluene matches only row 2, and octane matches nothing.
            assertEquals(List.of(2), searchBehindTheCheck(table, "Cc1ccccc1"));
            assertEquals(List.of(), searchBehindTheCheck(table, "CCCCCCCC"));
        }
    }

    @Test
    public void insertsGoOnAfterTheHandlerIsClosed() throws Exception {
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, "mols", null);
        uh.setStructure("CCN");
        uh.execute();
        uh.close();
        // After close the same handler must still insert: 3 setup rows plus 2 gives 5.
        uh.setStructure("CCCl");
        uh.execute();
        uh.close();
        try (ResultSet rs = ch.getConnection().createStatement().executeQuery(
                "SELECT COUNT(DISTINCT cd_id) FROM mols")) {
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
        }
    }

    @Test
    public void jcuniqueKeepsOneOfEachStructure() throws Exception {
        File in = tmp.newFile("dup.smi");
        // Two pairs of the same structure written differently; one of each pair is expected.
        Files.writeString(in.toPath(), "c1ccccc1O\nOc1ccccc1\nCc1ccccc1\nCC1=CC=CC=C1\n");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        int code;
        try {
            code = Unique.realMain(new String[] {in.getPath()});
        } finally {
            System.setOut(out);
        }
        assertEquals(0, code);
        String[] kept = buf.toString().trim().split("\\s+");
        assertEquals(buf.toString(), 2, kept.length);
        // The two kept lines differ, so neither pair was printed twice.
        assertNotEquals(kept[0], kept[1]);
    }

    /** A handler given another table by init searches that table for duplicates, not the first one. */
    @Test
    public void duplicateFilteringFollowsInitToAnotherTable() throws Exception {
        UpdateHandler.createStructureTable(ch, new StructureTableOptions("others", 0));
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, "mols", null);
        uh.setDuplicateFiltering(UpdateHandler.DUPLICATE_FILTERING_ON);
        uh.setStructure("CCO");
        // CCO is already in mols from setup, so this insert is refused with -3.
        assertEquals(-3, uh.execute(false));
        uh.init(ch, UpdateHandler.INSERT, "others", null);
        // Set again after init, so the result does not depend on whether init keeps the setting.
        uh.setDuplicateFiltering(UpdateHandler.DUPLICATE_FILTERING_ON);
        uh.setStructure("CCO");
        // others is empty, so CCO is no duplicate there.
        assertEquals(1, uh.execute(true));
        uh.close();
    }

    /** Two in-JVM nodes over the mols table, their caches built from this test's connections. */
    private DistributedNodesInSameJvm nodesWithCache() throws Exception {
        // Two nodes over APP.MOLS, with JChemProperties as the property table.
        DistributedNodesInSameJvm nodes = new DistributedNodesInSameJvm(2, new DistributedTableInfo("APP.MOLS"),
            "JChemProperties");
        nodes.createCacheOnNodes(new ConnectionHandlerFactory() {
            public ConnectionHandler createConnectionHandler(UserInfo u, String propTable, Class<?> c, String d)
                    throws SQLException {
                // Every node gets its own new connection to the test database; the user info is
                // not used.
                return connect();
            }

            public void closeConnectionHandler(ConnectionHandler h) throws SQLException {
                h.close();
            }
        }, new UserInfo("", ""));
        return nodes;
    }

    @Test
    public void distributedSearchBuildsItsCacheAndIsRefused() throws Exception {
        DistributedNodesInSameJvm nodes = nodesWithCache();
        JChemSearch s = new JChemSearch(nodes);
        s.setConnectionHandler(ch);
        s.setStructureTable("mols");
        s.setQueryStructure("Cc1ccccc1");
        s.setSearchOptions(new JChemSearchOptions(2));
        try {
            s.run();
            fail("searched without a licence");
        } catch (Exception e) {
            assertJChemBaseRefusal(e);
        } finally {
            // In finally, so the node caches never outlive the test.
            nodes.deleteCacheOnNodes();
        }
    }

    /** In asynchronous progressive mode a distributed search starts its thread and gets as far as the check. */
    @Test
    public void distributedProgressiveSearchStartsAndIsRefused() throws Exception {
        DistributedNodesInSameJvm nodes = nodesWithCache();
        JChemSearch s = new JChemSearch(nodes);
        s.setConnectionHandler(ch);
        s.setStructureTable("mols");
        s.setQueryStructure("Cc1ccccc1");
        s.setSearchOptions(new JChemSearchOptions(2));
        s.setOrder(JChemSearch.NO_ORDERING);
        s.setRunMode(JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE);
        try {
            s.run();
            // In asynchronous mode run does not throw the refusal; it is read through getException
            // after waiting.
            s.waitUntilSearchComplete();
            assertJChemBaseRefusal(s.getException());
        } finally {
            nodes.deleteCacheOnNodes();
        }
    }
}
