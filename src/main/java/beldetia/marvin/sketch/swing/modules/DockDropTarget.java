package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;

import cb.aloe.swing.tools.DockPane;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JPanel;

/**
 * Opens structure files dropped on the sketcher's toolbar area or around its canvas (the canvas
 * itself has its own drag and drop of structures).
 */
public class DockDropTarget extends DropTargetAdapter {

    private final SketchPanel panel;

    public DockDropTarget(SketchPanel panel, DockPane pane, JPanel canvasPanel) {
        this.panel = panel;
        // Both the dock pane and the panel around the canvas share this one listener, and each
        // accepts only copy drops.
        new DropTarget(pane, DnDConstants.ACTION_COPY, this, true);
        new DropTarget(canvasPanel, DnDConstants.ACTION_COPY, this, true);
    }

    /** Opens the first dropped file. */
    public void drop(DropTargetDropEvent e) {
        // Only a file list is taken; any other drag is refused here.
        if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.rejectDrop();
            return;
        }
        // The drop must be accepted before its data is read. Every path after this ends with
        // dropComplete.
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            @SuppressWarnings("unchecked")
            List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            if (!files.isEmpty()) {
                // Only the first file is opened and the rest are ignored. An empty list still
                // completes the drop, with nothing opened.
                panel.setMol(files.get(0), null);
            }
            e.dropComplete(true);
        } catch (Exception ex) {
            // The drop is reported as failed before the error is shown.
            e.dropComplete(false);
            panel.getErrorDisplay().error(ex);
        }
    }
}
