package beldetia.marvin.common.swing.modules;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/** Accepts directories and properties files ({@code *.properties}), such as journal style sheets. */
public class PropertiesFileFilter extends FileFilter implements java.io.FileFilter {

    @Override
    public boolean accept(File f) {
        // Matches the extension case-insensitively. Also usable with File.listFiles through
        // java.io.FileFilter.
        return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(".properties");
    }

    @Override
    public String getDescription() {
        return "Properties files (*.properties)";
    }
}
