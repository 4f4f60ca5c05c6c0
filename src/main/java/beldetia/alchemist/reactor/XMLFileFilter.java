package beldetia.alchemist.reactor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of the Reactor configuration files (XML); folders are
 * shown so that the user can browse.
 */
public class XMLFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        // Case-insensitive, so "A.XML" matches. Folders are accepted so that the chooser can
        // browse into them.
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
    }

    @Override
    public String getDescription() {
        return "Reactor configuration files (*.xml)";
    }
}
