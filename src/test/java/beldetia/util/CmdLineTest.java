package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options, parameters and leftovers as the Library MCS, mcs and hitstatistics command lines read them. */
public class CmdLineTest {

    @Test
    public void libraryMcsCommandLine() {
        CmdLine c = new CmdLine(new String[] {"in.sdf", "-s", "7", "-m", "a-", "--match", "c+", "-o", "CSV", "out.csv", "-v"});
        // find returns the index of the option among the arguments; its parameters follow from
        // index+1.
        assertEquals(1, c.find('s', "minMCS", 1));
        assertEquals(7, c.getInt(2));
        int m = c.find('m', "match", 1);
        assertEquals("a-", c.getString(m + 1));
        // Short and long forms are one option; each find moves to the next occurrence, and -1
        // means none is left.
        m = c.find('m', "match", 1);
        assertEquals("c+", c.getString(m + 1));
        assertEquals(-1, c.find('m', "match", 1));
        // Between 1 and 3 parameters; reading stops at the next option "-v", so 2 are taken.
        int o = c.find('o', "output", 1, 3);
        assertEquals(2, c.getParamCount(o));
        assertEquals("out.csv", c.getString(o + 2));
        assertTrue(c.exists('v', "verbose"));
        assertFalse(c.exists('r', "report"));
        assertEquals("in.sdf", c.getUnused());
        assertNull(c.getUnused());
    }

    @Test
    public void parameterCountsAndErrors() {
        CmdLine c = new CmdLine(new String[] {"-t", "-x", "1.5", "-2", "--metric", "a", "b", "c"});
        // With a 0-1 range, an option followed directly by another option has no parameters.
        int t = c.find('t', "use-tag", 0, 1);
        assertEquals(0, c.getParamCount(t));
        // negative numbers are parameters, not options
        int x = c.find('x', null, 2);
        assertEquals(1.5f, c.getFloat(x + 1), 0);
        assertEquals(-2, c.getInt(x + 2));
        // The 0-2 range takes "a" and "b" and leaves "c" over.
        int metric = c.find('M', "metric", 0, 2);
        assertEquals(2, c.getParamCount(metric));
        assertEquals("c", c.getUnused());
        try {
            new CmdLine(new String[] {"-s"}).find('s', "minMCS", 1);
            throw new AssertionError("a missing parameter must be refused");
        } catch (IllegalArgumentException expected) {
            // expected
        }
        assertNull(new CmdLine(new String[] {"-q"}).getParamString('q', "query"));
        assertTrue(new CmdLine(new String[0]).isEmpty());
    }

    @Test
    public void leadingFileNamesAndDynamicBlocks() {
        CmdLine c = new CmdLine(new String[] {"t.sdf", "s.sdf", "q.sdf", "-o", "out", "-k", "PF", "-c", "pf.xml",
            "-k", "CF", "-c", "cf.xml", "-M", "Tanimoto"});
        // Arguments before the first option are file names by position; past the last one the
        // result is null.
        assertEquals("t.sdf", c.getFileName(0));
        assertEquals("s.sdf", c.getFileName(1));
        assertEquals("q.sdf", c.getFileName(2));
        assertNull(c.getFileName(3));
        assertEquals(2, c.countFlag('k', "descriptor"));

        // Locking limits lookups to the first -k block, up to the next -k, so the -M after it is
        // not found.
        c.lockDynamicBlock('k', "descriptor");
        assertEquals("PF", c.getParamString('k', "descriptor"));
        assertEquals("pf.xml", c.getString(c.find('c', "config", 1) + 1));
        assertEquals(-1, c.find('M', "metric", 0, 3)); // belongs to the second block
        c.unlockDynamicBlock();

        // Locking again moves on to the next block, which runs to the end.
        c.lockDynamicBlock('k', "descriptor");
        assertEquals("CF", c.getParamString('k', "descriptor"));
        assertEquals("cf.xml", c.getString(c.find('c', "config", 1) + 1));
        assertEquals(1, c.getParamCount(c.find('M', "metric", 0, 3)));
        c.unlockDynamicBlock();

        // Options before the first block are found again after unlocking; nothing is left over.
        assertEquals("out", c.getString(c.find('o', "output", 1) + 1));
        assertNull(c.getUnused());
    }
}
