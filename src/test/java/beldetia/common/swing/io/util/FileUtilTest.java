package beldetia.common.swing.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** File names of the molecule save dialogs and the format filters. */
public class FileUtilTest {

    @Test
    public void separateFilesNumberTheBaseName() {
        // The number goes before the extension and counts from 1.
        List<File> l = FileUtil.getFileList("/d/a.mol", 2);
        assertEquals(new File("/d/a1.mol"), l.get(0));
        assertEquals(new File("/d/a2.mol"), l.get(1));
        // A dot in a directory name is no extension: with none, the number goes at the end.
        assertEquals(new File("/d/x.y/b3"), FileUtil.getFileList("/d/x.y/b", 3).get(2));
        // No extension gives an empty string, not null.
        assertEquals("", FileUtil.getExtension("/d/x.y/b"));
        assertEquals("sdf", FileUtil.getExtension(new File("c.sdf")));
    }

    @Test
    public void formatFilterAcceptsItsExtensionsAndDirectories() {
        MolFileFilter sdf = new MolFileFilter("sdf");
        assertEquals("sdf", sdf.getFormat());
        // The extension match ignores case.
        assertTrue(sdf.accept(new File("x.SDF")));
        assertFalse(sdf.accept(new File("x.mol")));
        // Directories are accepted so the dialog can browse into them.
        assertTrue(sdf.accept(new File(System.getProperty("java.io.tmpdir"))));
        MolFileFilter all = new MolFileFilter(MolFileFilter.ALL_STRUCTURE_FILES);
        assertTrue(all.accept(new File("x.mol")));
        assertTrue(all.accept(new File("x.smi")));
        assertFalse(all.accept(new File("x.txt")));
    }
}
