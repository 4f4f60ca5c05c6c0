package beldetia.jchem.cartridge.util.connection;

import org.junit.Test;

import static org.junit.Assert.*;

public class ConnectionStringTest {

    @Test
    public void urlsOfTheConnectionTypes() {
        // An empty port means 1521 for SID. Service names use the //host:port/service form.
        assertEquals("jdbc:oracle:thin:@localhost:1521:ORCL",
                ConnectionString.getConnectionUrl("localhost", "", "ORCL", "SID"));
        assertEquals("jdbc:oracle:thin:@//localhost:1522/orcl.example",
                ConnectionString.getConnectionUrl("localhost", "1522", "orcl.example", "service_name"));
        // For URL, the instance field is the whole URL, and host and port are not used.
        assertEquals("jdbc:oracle:thin:@(DESCRIPTION=...)",
                ConnectionString.getConnectionUrl("", "", "jdbc:oracle:thin:@(DESCRIPTION=...)", "URL"));
        // no type given: SID
        assertEquals(ConnectionType.SID, ConnectionString.getConnectionType(null));
        assertFalse(ConnectionType.URL.askForHost());
        assertTrue(ConnectionType.URL.saveUrl());
        assertFalse(ConnectionType.SID.saveUrl());
    }

    @Test
    public void badPortsAndTypesAreRefused() {
        // A non-number, 0 and 70000 are each refused as a port.
        for (String port : new String[] {"abc", "0", "70000"}) {
            try {
                ConnectionString.getPort(port, ConnectionType.SID);
                fail(port);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A blank port gives 1521. For URL the port is not checked, and -1 comes back.
        assertEquals(1521, ConnectionString.getPort(" ", ConnectionType.SID));
        assertEquals(-1, ConnectionString.getPort("abc", ConnectionType.URL));
        try {
            ConnectionString.getConnectionType("TNS");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
