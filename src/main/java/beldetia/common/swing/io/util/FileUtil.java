package beldetia.common.swing.io.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** File name helpers of the molecule save dialogs. */
public final class FileUtil {

    private FileUtil() {
    }

    /** The extension of a file name (without the dot), or "" if it has none. */
    public static String getExtension(String name) {
        String base = new File(name).getName();
        int dot = base.lastIndexOf('.');
        // dot > 0 means a name like ".mol" has no extension. A trailing dot ("a.") also gives "".
        return dot > 0 && dot < base.length() - 1 ? base.substring(dot + 1) : "";
    }

    public static String getExtension(File f) {
        return getExtension(f.getName());
    }

    /** The name without its extension ("a.mol" gives "a"; a name without extension is kept). */
    public static String getFileNameWithoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        // A dot in a directory name is not an extension, so "/d.x/a" is kept whole.
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        // dot > sep + 1 keeps ".mol" whole, in line with getExtension.
        return dot > sep + 1 ? name.substring(0, dot) : name;
    }

    /**
     * The files {@code n} structures are written to when each goes to its own file: the path with a
     * counter from 1 before the extension ({@code /d/a.mol} gives {@code /d/a1.mol}, {@code /d/a2.mol},
     * ...).
     */
    public static List<File> getFileList(String path, int n) {
        String base = getFileNameWithoutExtension(path);
        String ext = getExtension(path);
        List<File> l = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            // base keeps the directory. Without an extension the counter goes at the end ("/d/a"
            // gives "/d/a1"), and n <= 0 gives an empty list.
            l.add(new File(base + i + (ext.isEmpty() ? "" : "." + ext)));
        }
        return l;
    }
}
