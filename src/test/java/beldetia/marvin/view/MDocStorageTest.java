package beldetia.marvin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Record windows of the viewer's document storage over a sequential source. */
public class MDocStorageTest {

    /**
     * One SMILES per line, with a closing newline.
     */
    private static MolImporter smiles(String... s) throws Exception {
        byte[] b = (String.join("\n", s) + "\n").getBytes(StandardCharsets.UTF_8);
        return new MolImporter(new ByteArrayInputStream(b), "smiles");
    }

    @Test
    public void recordsCountFromTheStartRecordAndEndIsUnavailable() throws Exception {
        // The argument is how many records are kept in memory.
        MDocStorage ds = new MDocStorage(10);
        // Start record 1 skips "C", so index 0 is "CC". Size 0 means the count is found by
        // reading.
        ds.setDocSource(smiles("C", "CC", "CCC", "CCCC"), 1, 0);
        assertEquals(2, ds.getDoc(0, null, null).getPrimaryMolecule().getAtomCount());
        assertEquals(4, ds.getDoc(2, null, null).getPrimaryMolecule().getAtomCount());
        try {
            // Only three records follow the start. Reading past them sets the end flag and fixes
            // the size at 3.
            ds.getDoc(3, null, null);
            fail("record past the end");
        } catch (MDocStorage.RecordUnavailableException expected) {
            assertTrue(ds.isEndReached());
        }
        assertEquals(3, ds.getSize());
    }

    @Test
    public void evictedRecordIsReadAgainFromARewindableSource() throws Exception {
        // Only one record is kept in memory.
        MDocStorage ds = new MDocStorage(1);
        MolImporter mi = smiles("C", "CC", "CCC");
        assertTrue(mi.isRewindable());
        // A size given up front is reported before any record is read.
        ds.setDocSource(mi, 0, 3);
        assertEquals(3, ds.getSize());
        // only the last record is kept; the first one is read again by seeking back
        assertEquals(1, ds.getDoc(0, null, null).getPrimaryMolecule().getAtomCount());
        assertEquals(3, ds.getDoc(2, null, null).getPrimaryMolecule().getAtomCount());
        assertEquals(2, ds.getDoc(1, null, null).getPrimaryMolecule().getAtomCount());
    }

    @Test
    public void sizeLimitHidesLaterRecordsAndStoredDocumentsExtendTheSize() throws Exception {
        MDocStorage ds = new MDocStorage(10);
        ds.setDocSource(smiles("C", "CC", "CCC"), 0, 3);
        // The size limit hides index 2 even though the source has it.
        ds.setSize(2);
        assertEquals(2, ds.getSize());
        try {
            ds.getDoc(2, null, null);
            fail("record beyond the size limit");
        } catch (MDocStorage.RecordUnavailableException expected) {
            // limited
        }
        MDocStorage other = new MDocStorage(1);
        MDocument d = new MDocument(new Molecule());
        // Storing at index 4 extends the size to 5 without a source.
        other.storeMainDoc(d, 4);
        assertEquals(5, other.getSize());
        assertSame(d, other.getDoc(4, null, null));
        assertFalse(other.isEndReached() && other.getDocSource() != null);
    }

    @Test
    public void canceledMonitorStopsReading() throws Exception {
        MDocStorage ds = new MDocStorage(10);
        ds.setDocSource(smiles("C", "CC"), 0, 0);
        // This monitor always reports cancellation.
        beldetia.common.util.MProgressMonitor canceled = new beldetia.common.util.MProgressMonitor() {
            public void initProgressMonitor(String note, int min, int max) { }
            public boolean setProgressValue(int x) { return true; }
            public int getMaximum() { return 0; }
            public void setMaximum(int max) { }
            public boolean isCanceled() { return true; }
            public boolean isDialogVisible() { return false; }
            public beldetia.common.util.MProgressMonitor newInstance() { return this; }
        };
        try {
            ds.getDoc(1, canceled, null);
            fail("canceled");
        } catch (MDocStorage.CancellationException expected) {
            // The cancellation comes before any record is counted.
            assertEquals(0, ds.getSize());
        }
    }
}
