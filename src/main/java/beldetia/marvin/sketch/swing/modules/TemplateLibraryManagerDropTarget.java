package beldetia.marvin.sketch.swing.modules;

import beldetia.formats.MolImporter;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Adds the structures dropped on the template library window to My Templates: every structure of
 * dropped files, or a structure dropped as text (SMILES, molfile, ...).
 */
public class TemplateLibraryManagerDropTarget extends DropTargetAdapter {

    private final TemplateHandler handler;

    public TemplateLibraryManagerDropTarget(TemplateLibraryManagerDialogImpl dialog, TemplateHandler handler) {
        this.handler = handler;
        // The new DropTarget attaches itself to the dialog, so no field needs to hold it.
        new DropTarget(dialog, DnDConstants.ACTION_COPY, this, true);
    }

    public void drop(DropTargetDropEvent e) {
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            // When a drop offers both a file list and text, the file list is used.
            if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                for (File f : files) {
                    MolImporter mi = new MolImporter(f.getPath());
                    Molecule m;
                    // A file can hold several structures, and each one read becomes its own
                    // template.
                    while ((m = mi.read()) != null) {
                        handler.addToMyTemplates(m);
                    }
                    mi.close();
                }
            } else if (e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String s = (String) e.getTransferable().getTransferData(DataFlavor.stringFlavor);
                handler.addToMyTemplates(MolImporter.importMol(s));
            }
            e.dropComplete(true);
        } catch (Exception ex) {
            e.dropComplete(false);
        }
    }
}
