package beldetia.jchem.cartridge.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class JccImporterTest {

    /** A record that sets other columns than the one before it stores its values in its own columns. */
    @Test
    public void recordsWithDifferentColumns() throws Exception {
        Connection con = DriverManager.getConnection("jdbc:derby:memory:jccimp;create=true");
        try {
            Statement st = con.createStatement();
            st.execute("CREATE TABLE t (id INT, mol VARCHAR(20), a VARCHAR(20), b VARCHAR(20))");
            // Derby reads the Oracle form "S.nextval" after this prefix as its sequence S.NEXTVAL.
            st.execute("CREATE SEQUENCE s.nextval");
            JccImporter imp = new JccImporter(con, JccImporter.INSERT, "t", "id", "NEXT VALUE FOR s");
            imp.setColValue("mol", "m1");
            imp.setColValue("a", "a1");
            imp.execute();
            imp.setColValue("mol", "m2");
            imp.setColValue("b", "b2");
            imp.execute();
            imp.close();
            ResultSet rs = st.executeQuery("SELECT a, b FROM t WHERE mol = 'm2'");
            rs.next();
            assertNull(rs.getString(1));
            assertEquals("b2", rs.getString(2));
        } finally {
            con.close();
        }
    }
}
