package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The lookup rules of the command line queue that the command line programs rest on.
 */
public class CLQTest {

    @Test
    public void repeatedLookupsFindTheNextOccurrenceAndOtherCountsReadAgain() throws Exception {
        // MSpace reads every "-p name value"; Compare reads "-i" with one value, then with two
        CLQ clq = new CLQ(new String[] {"-p", "a", "1", "-i", "x.txt", "y.txt", "-p", "b", "2", "rest"}, null);
        // The count includes the option itself: "-p a 1" is three tokens, and a repeated lookup
        // moves on to the next "-p".
        assertEquals("a", clq.lookup("-p", "", 3, false, false).getString(0));
        assertEquals("2", clq.lookup("-p", "", 3, false, false).getString(1));
        assertNull(clq.lookup("-p", "", 3, false, false));
        assertEquals("x.txt", clq.lookup("-i", "--input", "", 2, false, false).getString());
        // A lookup with a different count reads the same "-i" again, now with both file names.
        assertEquals("y.txt", clq.lookup("-i", "--input", "", 3, false, false).getString(1));
        // notUsed hands out each leftover once, then null.
        assertEquals("rest", clq.notUsed());
        assertNull(clq.notUsed());
    }

    @Test(expected = ArgumentException.class)
    public void aRequiredOptionIsLeftToTheSettingsElseAnError() throws Exception {
        // compr's -l, -p, -P: required with settings behind them, null when neither gives them
        java.util.Properties settings = new java.util.Properties();
        settings.setProperty("connection.jdbcUrl", "jdbc:derby:memory:x");
        CLQ clq = new CLQ(new String[0], settings);
        assertEquals("jdbc:derby:memory:x", clq.lookup("-u", "--dburl", "connection.jdbcUrl", 2, true, true).getString());
        CLQ.Parameter login = null;
        // Any error here fails the test, so the expected exception can only come from the last
        // lookup.
        try {
            login = clq.lookup("-l", "--login", "connection.login", 2, true, true);
        } catch (ArgumentException e) {
            fail(e.getMessage());
        }
        assertNull(login.getString());
        // PMapper's -c: required, no settings
        new CLQ(new String[0], null).lookup("-c", "--config", "", 2, true, false);
    }
}
