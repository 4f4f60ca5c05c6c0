package beldetia.jchem.gui;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of structure files by extension (case does not matter). Directories are
 * always shown so the user can browse.
 */
public class StructureFileFilter extends FileFilter {
    /**
     * Kept lower case and in insertion order, which is also the order getDescription lists them.
     */
    private final Set<String> extensions = new LinkedHashSet<String>();
    private final String description;
    private boolean extensionListInDescription = true;

    public StructureFileFilter(String extension, String description) {
        this(new String[] {extension}, description);
    }

    public StructureFileFilter(String[] extensions, String description) {
        for (String e : extensions) {
            this.extensions.add(e.toLowerCase());
        }
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, so "a.mol.sdf" gives "sdf". A name starting
        // with its only dot, such as ".sdf", has no extension and is rejected.
        return dot > 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
    }

    /** The extensions accepted, in lower case, without the dot. */
    public Set<String> getAllExtensions() {
        return Collections.unmodifiableSet(extensions);
    }

    /** Whether the description lists the extensions, e.g. "MDL SDfiles (*.sd, *.sdf)". */
    public void setExtensionListInDescription(boolean on) {
        extensionListInDescription = on;
    }

    @Override
    public String getDescription() {
        if (!extensionListInDescription) {
            return description;
        }
        // Example: description "MDL SDfiles" with extensions sd and sdf gives "MDL SDfiles (*.sd,
        // *.sdf)".
        StringBuilder sb = new StringBuilder(description).append(" (");
        boolean first = true;
        for (String e : extensions) {
            sb.append(first ? "" : ", ").append("*.").append(e);
            first = false;
        }
        return sb.append(')').toString();
    }
}
