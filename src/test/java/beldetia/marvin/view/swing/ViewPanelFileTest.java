package beldetia.marvin.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorage;

import java.io.File;
import java.net.URL;

import org.junit.Test;

/** The viewer path: a file read into the viewer's table and storage, read back by cell. */
public class ViewPanelFileTest {

    private static File sdf() throws Exception {
        // new File(URI) needs a file: URL, so three.sdf must be a plain file on the test
        // classpath, not inside a jar.
        URL u = ViewPanelFileTest.class.getResource("/beldetia/marvin/view/three.sdf");
        return new File(u.toURI());
    }

    @Test
    public void sdfShownInCellsWithNamesAndStoredInOrder() throws Exception {
        // Settings go to a properties file in the temporary directory, shared by all viewer tests.
        ViewPanel vp = new ViewPanel(null, 2, new beldetia.marvin.common.UserSettings(
            new File(System.getProperty("java.io.tmpdir"), "viewtest.properties").getPath()));
        TableSupport ts = vp.getTableSupport();
        // The assertions right after startNow rely on every record being read before it returns.
        ts.startNow(new MolImporter(sdf()), "three.sdf");

        assertEquals(3, vp.getCellCount());
        assertEquals(3, vp.getMolCount());
        assertEquals("ethanol", vp.getM(0).getName());
        // Ethanol has three heavy atoms.
        assertEquals(3, vp.getM(0).getAtomCount());
        assertEquals("paracetamol", vp.getM(2).getName());
        MDocStorage ds = ts.getDocStorage();
        // The table and the storage hold the same three records in file order.
        assertEquals(3, ds.getSize());
        assertTrue(ds.isEndReached());
        assertEquals("benzoic acid", ds.getDoc(1, null, null).getPrimaryMolecule().getName());
        // A cell number past the last one gives null.
        assertNull(vp.getM(3));
    }

    @Test
    public void startAtAndMaxSizeSelectTheRecords() throws Exception {
        ViewPanel vp = new ViewPanel(null, 2, new beldetia.marvin.common.UserSettings(
            new File(System.getProperty("java.io.tmpdir"), "viewtest.properties").getPath()));
        TableSupport ts = vp.getTableSupport();
        // Start 2 is the second record, so the start count begins at 1.
        ts.getTableOptions().setStartAt(2);
        // At most one record is taken from the start.
        ts.getTableOptions().setMaxSize(1);
        ts.startNow(new MolImporter(sdf()), "three.sdf");

        assertEquals(1, vp.getMolCount());
        assertEquals("benzoic acid", vp.getM(0).getName());
    }
}
