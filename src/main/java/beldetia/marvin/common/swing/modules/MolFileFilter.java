package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File filter of one structure file format: it accepts directories and files with one of the format's
 * extensions. The pseudo format {@value #ALL_STRUCTURE_FILES} accepts every file with the extension of a
 * readable structure format.
 */
public class MolFileFilter extends FileFilter {

    /** Name of the filter that accepts every structure file format. */
    public static final String ALL_STRUCTURE_FILES = "ALL_STRUCTURE_FILES";

    /** Import flag bit of {@link MFileFormat#isFlagSet(long)}. */
    private static final long IMPORT = 2;

    private final String format;
    private final String description;
    private final String[] extensions;

    /** A filter of the given format. */
    public MolFileFilter(MFileFormat f) {
        format = f.getName();
        description = f.getDescription();
        extensions = f.getExtensions();
    }

    /**
     * A filter of the format with the given name (as {@link MFileFormat#getFormat(String)} knows it), or of
     * {@value #ALL_STRUCTURE_FILES}; an unknown name is taken as a file extension.
     */
    public MolFileFilter(String name) {
        if (ALL_STRUCTURE_FILES.equals(name)) {
            format = ALL_STRUCTURE_FILES;
            description = "All structure files";
            List<String> all = new ArrayList<>();
            // Collects the extensions of all importable formats. Duplicates are dropped and
            // first-seen order is kept.
            for (MFileFormat f : MFileFormat.values()) {
                if (f.isFlagSet(IMPORT)) {
                    for (String e : f.getExtensions()) {
                        if (!all.contains(e)) {
                            all.add(e);
                        }
                    }
                }
            }
            extensions = all.toArray(new String[0]);
        } else {
            // With no known format the name serves as the extension, e.g. "xyz" gives "XYZ files"
            // accepting *.xyz.
            MFileFormat f = MFileFormatUtil.getFormat(name);
            format = f != null ? f.getName() : name;
            description = f != null ? f.getDescription() : name.toUpperCase(Locale.ROOT) + " files";
            extensions = f != null ? f.getExtensions() : new String[] {name};
        }
    }

    @Override
    public boolean accept(File f) {
        // Directories are accepted so the chooser can still browse into them.
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String e : extensions) {
            // Case-insensitive and with the dot, so "mol" matches "a.MOL" but not "a.xmol".
            if (name.endsWith("." + e.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        // For a description "D" with extensions mol and sdf, this gives "D (*.mol, *.sdf)". The
        // all-formats filter shows no list.
        if (format.equals(ALL_STRUCTURE_FILES) || extensions.length == 0) {
            return description;
        }
        StringBuilder sb = new StringBuilder(description).append(" (");
        for (int i = 0; i < extensions.length; i++) {
            sb.append(i > 0 ? ", *." : "*.").append(extensions[i]);
        }
        return sb.append(')').toString();
    }

    /** The format name, as MolImporter and MolExporter take it. */
    public String getFormat() {
        return format;
    }

    /** The first (preferred) extension of the format, without the dot. */
    public String getExtension() {
        // Falls back to the format name when the format has no extensions.
        return extensions.length > 0 ? extensions[0] : format;
    }

    @Override
    public boolean equals(Object o) {
        // Filters are equal by format name alone; hashCode uses the same key.
        return o instanceof MolFileFilter && ((MolFileFilter) o).format.equals(format);
    }

    @Override
    public int hashCode() {
        return format.hashCode();
    }
}
