package beldetia.jchem.cartridge.oraresident.dbsession;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;
import org.junit.Test;

import static org.junit.Assert.*;

/** The Oracle-resident session: outside Oracle's JVM there is no default connection. */
public class JavaStoredProcSessionTest {

    @Test
    public void outsideOracleTheCodeIsNotResident() throws Exception {
        // the class DbSessionBase loads by name
        Class<?> c = Class.forName("beldetia.jchem.cartridge.oraresident.dbsession.JavaStoredProcSession");
        // Outside Oracle's JVM, instance() returns null, and DbSessionBase agrees that the code is
        // not resident.
        assertNull(c.getMethod("instance").invoke(null));
        assertNull(DbSessionBase.getJspSessionInstance());
        assertFalse(DbSessionBase.isOracleResident());
    }
}
