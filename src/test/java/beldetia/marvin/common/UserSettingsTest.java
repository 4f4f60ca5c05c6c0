package beldetia.marvin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UserSettingsTest {

    private static UserSettings fresh() throws Exception {
        File f = Files.createTempFile("marvin", ".properties").toFile();
        // The file is deleted so settings start from defaults. deleteOnExit removes what save
        // writes later.
        f.delete();
        f.deleteOnExit();
        return new UserSettings(f.getAbsolutePath());
    }

    @Test
    public void transientValuesOverridePersistentAndAreNotSaved() throws Exception {
        UserSettings us = fresh();
        // 1.54 is the default bond length with no file.
        assertEquals(1.54, us.getBondLength(), 0);
        us.setBondLength(2.0);
        us.setImageImportServiceURL("http://example.invalid/import");
        // false makes the value transient. It wins over the persistent 2.0 and is not saved.
        us.setProperty("bondLength", "3.0", false);
        assertEquals(3.0, us.getBondLength(), 0);
        assertEquals("3.0", us.getPropertyMap("transient").get("bondLength"));
        us.save("test");

        UserSettings back = new UserSettings(us.getFile().getAbsolutePath());
        assertEquals(2.0, back.getBondLength(), 0);
        // The image import service URL is not written by save, so it reads back as null.
        assertNull(back.getImageImportServiceURL());
        // The copy constructor gives the same persistent map.
        assertEquals(back.getPropertyMap("persistent"), new UserSettings(back).getPropertyMap("persistent"));
    }

    @Test
    public void removeAllFallsBackToDefaultsAndChangesAreReported() throws Exception {
        UserSettings us = fresh();
        List<String> seen = new ArrayList<>();
        us.addPropertyChangeListener(ev -> seen.add(ev.getPropertyName() + "=" + ev.getNewValue()));
        us.setValenceErrorVisible(false);
        assertFalse(us.isValenceErrorVisible());
        // Removing all properties restores the defaults without a change event, so only one event
        // is seen.
        us.removeAllProperty();
        assertTrue(us.isValenceErrorVisible());
        assertEquals(Arrays.asList("valenceErrorVisible=false"), seen);
        // A value that does not parse falls back to 0.
        us.setProperty("fogFactor", "x");
        assertEquals(0, us.getFogFactor());
    }

    @Test
    public void recentFilesAndFrameSizeRoundTrip() throws Exception {
        UserSettings us = fresh();
        assertNull(us.getLastSketchFrameSize());
        us.setLastSketchFrameSize(new Dimension(800, 600));
        assertEquals(new Dimension(800, 600), us.getLastSketchFrameSize());
        File a = new File("/tmp/a.mol");
        File b = new File("/tmp/b.mol");
        us.addToSketchRecentFileList(a);
        us.addToSketchRecentFileList(b);
        // Adding a file already in the list moves it to the front rather than duplicating it.
        us.addToSketchRecentFileList(a);
        assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()), us.getSketchRecentFileList());
        us.removeSketchRecentFile(a);
        assertEquals(Arrays.asList(b.getAbsolutePath()), us.getSketchRecentFileList());
    }
}
