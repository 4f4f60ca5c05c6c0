package beldetia.alchemist.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The paged molecule grid of the old Alchemist apps: only the molecules of the visible rows are
 * read, the scroll bar covers all rows, and an import reports its start and end.
 */
public class AlchemistMoleculeViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seven chains of 1 to 7 carbons, so the atom count in a cell names the record.
     */
    private static final String SMILES = "C\nCC\nCCC\nCCCC\nCCCCC\nCCCCCC\nCCCCCCC\n";

    private static int atoms(AlchemistMoleculeView v, int row, int col) {
        Molecule m = (Molecule) v.dataModel.getValueAt(row, col);
        // -1 marks an empty cell.
        return m == null ? -1 : m.getAtomCount();
    }

    @Test
    public void pagesThroughTheRecordsRowByRow() {
        AlchemistMoleculeView v = new AlchemistMoleculeView(2, 3, false);
        List<Object> loading = new ArrayList<Object>();
        v.addPropertyChangeListener(AlchemistMoleculeView.PROPERTY_KEY_LOADING_STATE, e -> loading.add(e.getNewValue()));
        v.importMolecules(new ByteArrayInputStream(SMILES.getBytes(StandardCharsets.US_ASCII)));

        // One loading event at the start of the import and one at the end.
        assertEquals(List.of(true, false), loading);
        assertEquals(7, v.maxMolecules);
        assertEquals(3, v.getScrollBar().getMaximum()); // 7 molecules in rows of 3
        assertEquals(1, atoms(v, 0, 0));
        // Row 1, column 2 is record 1*3+2 = 5 (0-based), the 6-carbon chain.
        assertEquals(6, atoms(v, 1, 2));

        v.getScrollBar().setValue(1); // second page starts with the fourth molecule
        assertEquals(1, v.currentRowNum);
        assertEquals(4, atoms(v, 0, 0));
        // The page starts at record 3. Cell (1,0) is record 3+3 = 6, the 7-carbon chain, and cell
        // (1,1) would be record 7, past the end.
        assertEquals(7, atoms(v, 1, 0));
        assertNull(v.dataModel.getValueAt(1, 1));

        v.setColCount(4); // wider rows: the view stays within the 2 rows of 4 molecules
        assertEquals(0, v.currentRowNum);
        assertEquals(2, v.getScrollBar().getMaximum());
        // With 4 columns, 7 records fill 2 rows. The 2-row view then fits from row 0, so (1,0) is
        // record 4, the 5-carbon chain.
        assertEquals(5, atoms(v, 1, 0));

        v.clear();
        assertEquals(0, v.maxMolecules);
        assertNull(v.dataModel.getValueAt(0, 0));
    }

    @Test
    public void gridSizeStaysWithinItsLimits() {
        // Requested sizes are clamped to the limits given, between 1 and 10 here. So 20 rows
        // becomes 10 and 0 columns becomes 1.
        AlchemistMoleculeView v = new AlchemistMoleculeView(20, 0, 10, 10, false);
        assertEquals(10, v.getRowCount());
        assertEquals(1, v.getColCount());
        v.setRowCount(0);
        v.setColCount(99);
        assertEquals(1, v.getRowCount());
        assertEquals(10, v.getColCount());
        // The inner table follows the clamped size, not the requested one.
        assertEquals(1, v.view.getRowCount());
        assertEquals(10, v.view.getColumnCount());
    }

    @Test
    public void aFileIsReadAgainForEachPage() throws Exception {
        File f = tmp.newFile("mols.smiles");
        // Atom counts 2, 3 and 4 for CO, CCO and CCCO.
        Files.write(f.toPath(), "CO\nCCO\nCCCO\n".getBytes(StandardCharsets.US_ASCII));
        AlchemistMoleculeView v = new AlchemistMoleculeView(1, 1, false);
        v.importMolecules(f.getPath());
        assertEquals(3, v.maxMolecules);
        assertEquals(2, atoms(v, 0, 0));
        // With one column, scroll value 2 is the third record, CCCO.
        v.getScrollBar().setValue(2);
        assertEquals(4, atoms(v, 0, 0));
        v.getScrollBar().setValue(0);
        // Going back re-reads the first record (CO) from the file.
        assertEquals(2, atoms(v, 0, 0));
        assertEquals(100, v.getProgressPercentage());
    }
}
