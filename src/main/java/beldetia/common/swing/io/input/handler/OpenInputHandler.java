package beldetia.common.swing.io.input.handler;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.InputHandler;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Opening a file in a Marvin panel: the structures read (fused into one when several records were read)
 * replace the panel's structure; the file becomes the panel's file when the whole file was read, and
 * the display properties stored in it are applied.
 */
public class OpenInputHandler implements InputHandler {

    @Override
    public void handleInput(FileContentAdaptor adaptor, Map<Integer, Molecule> molecules, boolean all, File file,
                            MPropertyContainer guiProperties) {
        MolPanel panel = (MolPanel) adaptor;
        Molecule m = combine(molecules);
        if (m == null) {
            return;
        }
        panel.molLoaded(0, m);
        // The file becomes the panel's file only when the panel's structure stands for the whole
        // file: every record was read and there was exactly one.
        if (all && molecules.size() == 1) {
            panel.setFile(file);
        }
        // file may be null. The absolute path is stored so the remembered directory does not
        // depend on the working directory.
        panel.setLoadCwdToUserSettings(file == null ? null : file.getAbsoluteFile());
        if (guiProperties != null) {
            panel.setGlobalGUIProperties(guiProperties);
        }
    }

    /** The structures in record order fused into the first one; null if there are none. */
    static Molecule combine(Map<Integer, Molecule> molecules) {
        Molecule first = null;
        // The TreeMap orders by record index, so fusing follows file order whatever order the
        // given map has. The first structure itself receives the others, which are cloned first.
        for (Molecule m : new TreeMap<>(molecules).values()) {
            if (first == null) {
                first = m;
            } else {
                first.fuse(m.cloneMolecule());
            }
        }
        return first;
    }
}
