/*
 * Handles drag and drop for a molecule view canvas, acting as both drag source and drop target
 * through the shared DnD object given to setDnD. A drag carries the document's main molecule, and
 * while it moves over its own canvas the pointer is replayed as mouse drags. When the drag ends,
 * the view transform saved at the start is restored unless the drop landed back here or was a
 * move. External drops replace the molecule at the panel's cell index and record dropped files in
 * user settings.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.DnDHandler;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class ViewDnD implements DnDHandler {

    private DnD  theDnD;  // the DragSource & DropTarget object

    /**
     * Transform taken from the canvas when a drag starts, put back through the setTransform
     * callback when the drag ends elsewhere as a copy or is rejected.
     */
    private CTransform3D savedTransform = null;
    private Molecule dragMol = null;
    /**
     * Set to theDnD when this handler starts a drag (dragger) or receives a drop (dropper), so
     * theDnD == dragger means the drag came from this canvas; both are cleared in dragDropEnd.
     */
    private DnD dragger = null;
    private DnD dropper = null;

    @Override
    public void dragGestureRecognized(DragGestureEvent e) {
        final ViewCanvas viewCanvas = getViewCanvas();
        MDocument doc = viewCanvas.getDocument();
        // Nothing can be dragged without a document holding a main molecule.
        if (viewCanvas.getDocument() == null || doc.getMainMoleculeGraph() == null) {
            return;
        }
        dragMol = (Molecule)doc.getMainMoleculeGraph();
        final Transferable t = ClipboardHandler.getTransferableFor(dragMol, null);

        final int na = dragMol.getAtomCount();
        dropper = null;
        dragger = null;
        // The drag starts only for a molecule with atoms and when the canvas callback answers
        // non-null for canbeDnDdrag; otherwise both role fields stay null.
        if (na> 0  && viewCanvas.callback("canbeDnDdrag", null) !=  null) {
            savedTransform = (CTransform3D)viewCanvas.callback("getSavedTransform", null);
            theDnD.log("GESTURE RECOGNIZED, " + na + " atoms selected");
            dragger = theDnD;
            theDnD.getDragSource().startDrag(e,  DragSource.DefaultCopyDrop, t, theDnD);
        }
    }

    @Override
    public void setDnD(final DnD theDnD) {
        this.theDnD = theDnD;
    }

    @Override
    public void dragOver(final  DropTargetDragEvent e) {
        final ViewCanvas viewCanvas = getViewCanvas();
        if (theDnD == dragger) {
            final Point p = e.getLocation();
            // For a drag from this canvas, the drop location is fed to the canvas's own mouse-drag
            // handling as a synthetic event, so the view follows the pointer during the drag.
            MouseEvent mev = new MouseEvent(viewCanvas,
                                            MouseEvent.MOUSE_DRAGGED,
                                            0,
                                            0, p.x, p.y, 0, false);
            viewCanvas.mouseDragged(mev);
            viewCanvas.repaint();
        }
        e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    @Override
    public void dragDropEnd(final DragSourceDropEvent e) {
        final ViewCanvas viewCanvas = getViewCanvas();
        if (e.getDropSuccess()) {
            // A drop back onto this canvas keeps the transform changed during the drag, while a
            // successful copy elsewhere restores the saved one.
            if (dropper == theDnD) {
                theDnD.log("SUCCESS (local transfer)");
            } else if (e.getDropAction() == DnDConstants.ACTION_MOVE) {
                theDnD.log("SUCCESS (move)");
            } else {
                viewCanvas.callback("setTransform", savedTransform);
            }
        } else {
            theDnD.log("REJECTED " + dropper + " " + theDnD);
            // A rejected drop restores the transform only when dropper was set, meaning this
            // handler's drop method ran.
            if (dropper != null) {
                viewCanvas.callback("setTransform", savedTransform);
            }
        }
        dropper = null;
        dragger = null;
    }

    @Override
    public void drop(final DropTargetDropEvent e) {

        final ViewCanvas viewCanvas = getViewCanvas();
        final ViewPanel viewPanel = getViewPanel();
        final int index = getIndex();
        // Marks the drop as received here, which dragDropEnd reads when this handler was also the
        // source.
        dropper = theDnD;
        final DropTargetContext targetContext = e.getDropTargetContext();
        final Transferable t = e.getTransferable();
        e.acceptDrop(e.getSourceActions());
        Molecule molAtTarget = null;

        // A drop of this canvas's own drag never replaces anything; only an external drop looks at
        // the molecule already in the cell.
        if (theDnD != dragger) {
            final MDocument d =  viewPanel.getDocument(index);
            molAtTarget = d != null ? d.getPrimaryMolecule() : null;
        }
        if (molAtTarget != null) {
            if (molAtTarget.isEmpty()) {
                molAtTarget = null;
            } else {
                int confirm = -1;
                // When import is disabled no dialog appears, confirm stays -1 and a non-empty cell
                // causes the drop to be rejected; 0 is the YES answer.
                if (viewPanel.isImportEnabled()) {
                    confirm = JOptionPane.showConfirmDialog(viewPanel,
                            "Replace molecule?", "Replace?", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                }
                if (confirm == 0) { // YES
                    molAtTarget = null;
                }
            }
        }

        if (molAtTarget == null) {
            Molecule dropMol = null;
                try {
                    // An IOException while reading the transferable leaves dropMol null and leads
                    // to the error dialog.
                    dropMol = theDnD == dragger ? dragMol :
                            (Molecule)ClipboardHandler.
                            getObjectFromTransferable(t,
                            viewPanel.getUserSettings().getImageImportServiceURL());

                } catch (IOException uex) { }


            if (dropMol != null) {
                // A drop of this canvas's own drag only repaints, because dragMol is already the
                // displayed molecule.
                if (theDnD != dragger) { // from external source
                    dropMol.valenceCheck();
                    viewPanel.setM(index, dropMol);
                    viewPanel.setFile(null);
                }
                viewCanvas.repaint();
                // If the drop also carries a file list, each file is stored as a recent file and
                // as the load directory.
                Object data = null;
                try {
                    data = t.getTransferData(DataFlavor.javaFileListFlavor);
                } catch (IOException | UnsupportedFlavorException ex) {}
                if (data != null) {
                    final Iterator<?> it = ((List<?>)data).iterator();
                    while (it.hasNext()) {
                        final File f = (File) it.next();
                        viewPanel.addRecentFileToUserSettings(f);
                        viewPanel.setLoadCwdToUserSettings(f);
                    }
                }
                targetContext.dropComplete(true);
                return;
            } else {
                JOptionPane.showMessageDialog(viewPanel,
                        "Cannot import molecule from this object.",
                        "Cannot drop", JOptionPane.ERROR_MESSAGE);
            }
        }
        targetContext.dropComplete(false);
        e.rejectDrop();
    }

    private ViewCanvas getViewCanvas() {
        return (ViewCanvas)theDnD.getComponent();
    }

    private ViewPanel getViewPanel() {
        return (ViewPanel)theDnD.getMolPanel();
    }

    private int  getIndex() {
        return ((Integer)getViewCanvas().callback("getIndex", null)).
              intValue();
    }

}
