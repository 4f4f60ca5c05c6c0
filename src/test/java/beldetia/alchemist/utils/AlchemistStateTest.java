package beldetia.alchemist.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Dimension;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The page state of the Alchemist applications: only persistent values survive a restart, typed. */
public class AlchemistStateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void persistentValuesComeBackWithTheirTypes() throws Exception {
        AlchemistState s = new AlchemistState();
        // Persistent values are saved with their types: Dimension, String[] and Boolean.
        s.setPersistentProperty("windowSize", new Dimension(800, 600));
        s.setPersistentProperty("inputFields", new String[] {"ID", "NAME"});
        s.setPersistentProperty("showSamples", true);
        // Set without persistence, so it is not written to the file.
        s.setProperty("selectedReaction", new Object());
        File f = new File(tmp.getRoot(), "alchemist.properties");
        s.saveProperties(f.getPath());

        AlchemistState t = new AlchemistState();
        t.loadProperties(f);
        // The loaded values come back typed, not as plain strings.
        assertEquals(new Dimension(800, 600), t.getProperty("windowSize"));
        assertArrayEquals(new String[] {"ID", "NAME"}, (String[]) t.getProperty("inputFields"));
        assertEquals(Boolean.TRUE, t.getProperty("showSamples"));
        assertNull(t.getProperty("selectedReaction"));
    }
}
