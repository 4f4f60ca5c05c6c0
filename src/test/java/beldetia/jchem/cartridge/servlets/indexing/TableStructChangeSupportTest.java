package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;
import org.junit.Test;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** Index table restructuring on column descriptors. */
public class TableStructChangeSupportTest {

    @Test
    public void columnDdl() {
        // Names are upper-cased and NUMERIC becomes NUMBER(n). A default comes before NOT NULL,
        // and a column made with true gets no NOT NULL.
        assertEquals("CD_HASH NUMBER(10)", new ColumnDescriptor("cd_hash", Types.NUMERIC, 10, null, true).toString());
        assertEquals("VALID NUMBER(1) DEFAULT 0 NOT NULL",
                new ColumnDescriptor("valid", Types.NUMERIC, 1, "0", false).toString());
        assertEquals("CD_SMARTS BLOB", new ColumnDescriptor("cd_smarts", Types.BLOB).toString());
        // A BLOB column carries a storage clause, while a VARCHAR has none.
        assertNotNull(new ColumnDescriptor("cd_smarts", Types.BLOB).getColumnStorageExtension());
        assertNull(new ColumnDescriptor("cd_smiles", Types.VARCHAR, 200).getColumnStorageExtension());
    }

    @Test
    public void restructuringWidensModifiesReplacesAndRenames() {
        List<ColumnDescriptor> actual = new ArrayList<>(Arrays.asList(
                new ColumnDescriptor("CD_SMILES", Types.VARCHAR, 4000),
                new ColumnDescriptor("CD_FORMULA", Types.VARCHAR, 100),
                new ColumnDescriptor("CD_SMARTS", Types.CLOB),
                new ColumnDescriptor("CD_STRUCTURE", Types.BLOB)));
        ColumnDescriptor[] wanted = {
                new ColumnDescriptor("CD_SMILES", Types.VARCHAR, 2000),   // never shrunk
                new ColumnDescriptor("CD_FORMULA", Types.VARCHAR, 200),   // widened in place
                new ColumnDescriptor("CD_SMARTS", Types.BLOB),            // LOB: dropped and added
                new ColumnDescriptor("STRUCT", Types.BLOB, -1, null, true,
                        Collections.singletonList("CD_STRUCTURE")),       // renamed
                new ColumnDescriptor("CD_HASH", Types.NUMERIC, 10)};      // new
        // The order is drops, in-place modifies, one add for new and retyped columns, then
        // renames. CD_SMILES stays at 4000 because shrinking is never done. CLOB to BLOB is
        // dropped and re-added, so that column's data is lost. CD_STRUCTURE, listed as STRUCT's
        // former name, is renamed rather than dropped.
        List<String> sqls = TableStructChangeSupport.getRestructuringSqls("T_IDX", actual, wanted);
        assertEquals(Arrays.asList(
                "alter table T_IDX drop ( CD_SMARTS)",
                "alter table T_IDX modify (CD_FORMULA VARCHAR2(200))",
                "alter table T_IDX add (CD_SMARTS BLOB, CD_HASH NUMBER(10))",
                "alter table T_IDX RENAME COLUMN CD_STRUCTURE TO STRUCT"), sqls);
    }
}
