package beldetia.common.swing.io.input.handler;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.InputHandler;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Map;

/**
 * Appending a file to a Marvin panel: the structures read are added to the panel's structure (the
 * panel's file stays the same).
 */
public class AppendInputHandler implements InputHandler {

    @Override
    public void handleInput(FileContentAdaptor adaptor, Map<Integer, Molecule> molecules, boolean all, File file,
                            MPropertyContainer guiProperties) {
        MolPanel panel = (MolPanel) adaptor;
        Molecule added = OpenInputHandler.combine(molecules);
        // Nothing was read, so the panel is left as it is.
        if (added == null) {
            return;
        }
        MDocument doc = panel.getDocument(0);
        Molecule current = doc == null ? null : doc.getPrimaryMolecule();
        if (current != null && !current.isEmpty()) {
            // The fusion is done on a clone, so the document's current molecule is not changed
            // before molLoaded replaces it. A missing or empty current structure is simply
            // replaced by the added one.
            Molecule m = current.cloneMolecule();
            m.fuse(added);
            added = m;
        }
        panel.molLoaded(0, added);
        panel.setLoadCwdToUserSettings(file);
    }
}
