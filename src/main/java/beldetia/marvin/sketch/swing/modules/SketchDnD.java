/*
 * Connects the sketch canvas to drag and drop, acting both as the drag source for the editor's
 * selection and as a drop target for molecules. The dragger and dropper fields record whether this
 * handler started the current drag and whether it received the drop. When they equal theDnD the
 * transfer is local, so the source side finishes it like a mouse release and the target reuses the
 * captured molecule instead of decoding the transferable. For other targets a move deletes the
 * source selection, while a copy or a rejection restores the document from the editor history.
 * Both fields are cleared when each gesture starts and when each drop ends.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.DnDHandler;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.util.ValenceUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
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
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class SketchDnD implements DnDHandler {
  private DnD theDnD;
  private DnD dragger = null;
  private DnD dropper = null;

  /**
   * Selection captured when the gesture starts; a local drop uses it directly.
   */
  private Molecule dragMol = null;

  @Override
  public void setDnD(DnD dnd) {
    theDnD = dnd;
  }

  // - Drag source callbacks ---------------------------------------------------

  @Override
  public void dragGestureRecognized(DragGestureEvent event) {
    MolEditor medit = getSketchPanel().getEditor();
    dragMol = medit.getMolSelection();

    EditorTool sm = getSketchPanel().getTool();
    // The hourglass around building the transferable is skipped while the structure scaling tool
    // is active.
    if (getSketchPanel() != null && !(sm instanceof StructureScaleSM))
      getSketchPanel().beginHourglass();
    Transferable dataTransfer =
      ClipboardHandler.getTransferableFor(dragMol,
                                          getSketchPanel().getPropertiesForClipboardHandler(getSketchCanvas().getPainter(), dragMol),
                                          "___dnd");
    if (getSketchPanel() != null && !(sm instanceof StructureScaleSM))
      getSketchPanel().endHourglass();

    int na = dragMol.getAtomCount();
    dropper = dragger = null;

    // Evaluates as (na > 0 && maybeDnDDrag()) || (na == 1 && not scaling). Anything else only
    // starts a drag if the gesture itself asked for a copy, and in that case dragger is left null
    // otherwise.
    if (na > 0 && getSketchPanel().maybeDnDDrag() || na == 1 && !(sm instanceof StructureScaleSM)) {
      // there is something selected, or the user clicked on exactly one atom
      // and this click would not have normally only modified the selection
      // so it is not ambigous, this will drag the selection in any case
      theDnD.log("GESTURE RECOGNIZED, " + na + " atoms selected");
      dragger = theDnD;
      theDnD.getDragSource().startDrag(event, DragSource.DefaultMoveDrop, dataTransfer, theDnD);

      Point p = event.getDragOrigin();
      // Moves the editor pointer to the drag origin and marks it as outside, so that the editor
      // stops tracking the mouse itself during the drag.
      getSketchPanel().setScreenPointerPos(p.x, p.y);
      medit.pointerEnterExit(false);
    } else if (event.getDragAction()==DnDConstants.ACTION_COPY) {
      // copy drag
      dragger = theDnD;
      theDnD.getDragSource().startDrag(event, DragSource.DefaultCopyDrop, dataTransfer, theDnD);

      Point p = event.getDragOrigin();
      getSketchPanel().setScreenPointerPos(p.x, p.y);
      medit.pointerEnterExit(false);
    }
  }

  @Override
  public void dragOver(DropTargetDragEvent event) {
    SketchCanvas sketchCanvas = getSketchCanvas();

    // Only a drag this handler started is replayed on the current tool. The main molecule graph's
    // lock keeps the tool update and the dragged flag consistent with other users of that lock.
    if (theDnD==dragger) {
      Point p = event.getLocation();
      getSketchPanel().setScreenPointerPos(p.x, p.y);
      synchronized (getSketchPanel().getEditor().getDocument().getMainMoleculeGraph().getLock()) {
        getSketchPanel().getTool().pointerDrag(0, null);
        getSketchPanel().getEditor().getInputState().setDragged(true);
      }
      sketchCanvas.repaint();
    }
    // Move or copy is accepted in every case, including foreign drags.
    event.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
    Point p = event.getLocation();
    getSketchPanel().doDragging(p.x, p.y);
    theDnD.log("[Target] dragOver " + p);
  }

  @Override
  public void dragDropEnd(DragSourceDropEvent event) {
    SketchCanvas sketchCanvas = getSketchCanvas();
    SketchPanel sketchPanel = getSketchPanel();
    MolEditor medit = getSketchPanel().getEditor();

    if (event.getDropSuccess()) {
      // dropper is set in drop() of this same handler, so equality means the drop landed back on
      // this canvas.
      if (dropper==theDnD) {
        // local transfer
        theDnD.log("SUCCESS (local transfer)");

        // The local move is completed like a normal mouse release with the pointer inside the
        // canvas.
        sketchPanel.getTool().buttonUp(0, true, null);
        medit.getInputState().setDragged(false);
        medit.getInputState().setMouseInside(true);
      } else {
        // in this case the piece has moved to a different {MolEditor}
        // ACTION_MOVE will get rid of the selection at the source, unlike ACTION_COPY
        if (event.getDropAction()==DnDConstants.ACTION_MOVE) {
          theDnD.log("SUCCESS (deleting original selection)");

          // The piece now lives in another editor, so the selection is removed here through a
          // command rather than directly.
          CallableSketchCommand cmd = new DeleteSelectionCommand(sketchPanel.getMolPanelLock());
          sketchPanel.execute(cmd);
        } else {
          theDnD.log("SUCCESS (copy)");

          sketchPanel.getTool().buttonUp(0, false, null);
          medit.getInputState().setDragged(false);
          medit.getInputState().setMouseInside(true);

          // The document is rebuilt from a clone of the history document, which undoes any changes
          // made to the canvas while dragging.
          MDocument doc = medit.getHistory().getDocument().cloneDocument();
          medit.setDocument(doc, false);
          sketchPanel.getTool().reset();
        }
      }
      medit.clearCurrentFragment();
    } else {
      // transfer rejected
      theDnD.log("REJECTED");

      sketchPanel.getTool().buttonUp(0, false, null);
      medit.getInputState().setDragged(false);
      medit.getInputState().setMouseInside(true);

      MDocument doc = medit.getHistory().getDocument().cloneDocument();
      medit.setDocument(doc, false);
      sketchPanel.getTool().reset();
    }
    medit.curfragMoved = false;

    sketchPanel.updateControls();
    sketchPanel.setScrollbars();
    sketchCanvas.repaint();

    // Clearing both fields keeps a later foreign drop from being mistaken for a local one.
    dropper = dragger = null;
  }


  // - Drop target callback ---------------------------------------------------

  @Override
  public void drop(DropTargetDropEvent dtde) {
    SketchPanel sketchPanel=getSketchPanel();
    dropper = theDnD;
    DropTargetContext targetContext = dtde.getDropTargetContext();
    // The drop is accepted before decoding; a decoding failure is reported afterwards through
    // dropComplete(false) and rejectDrop.
    dtde.acceptDrop(dtde.getSourceActions());

    Transferable t = dtde.getTransferable();
    Molecule dropMol=null;

    try {
      // An IOException from decoding leaves dropMol null, which leads to the error dialog below.
      dropMol = theDnD==dragger ? dragMol : (Molecule)ClipboardHandler.getObjectFromTransferable(t,sketchPanel.getUserSettings().getImageImportServiceURL());
    } catch (IOException exc) {
    }

    if (dropMol!=null) {
      MolEditor medit = getSketchPanel().getEditor();
      Point p = dtde.getLocation();

      if (theDnD==dragger) {
        // local transfer
        sketchPanel.setScreenPointerPos(p.x, p.y);
      } else {
        // A foreign molecule either gets a full valence check or has checking switched off,
        // matching the panel's setting.
        if (sketchPanel.isValenceCheckEnabled()){
            ValenceUtil.applyFullValenceCheck(dropMol);
        } else{
            dropMol.setValenceCheckEnabled(false);
        }
        sketchPanel.setScreenPointerPos(p.x, p.y);
        // On an empty canvas the molecule replaces the content; otherwise a placement tool is
        // created for it and the piece is positioned by the buttonDown that follows.
        if (sketchPanel.getMol().isEmpty()){
            sketchPanel.setMol(dropMol);
        }else{
            EditorTool sm = SketchModeFactory.create(dropMol, sketchPanel.getEditor(), sketchPanel);
            sketchPanel.setSketchMode(sm, false, false, false, true);
        }
      }

      Molecule m = medit.getPiece();
      sketchPanel.getTool().buttonDown(false, 0, null);
      // A one-atom piece gets its release at once, so it joins the structure as a click would.
      if (m != null && MoleculeDrawingUtil.isAtom(m)) {
        // dropped a one atom piece - its just like a click everywhere
        // just like in the AtomSM when the mouse is down, nothing seems to
        // happen but once the mouse comes up, the atom is joined to the
        // original structure
        sketchPanel.getTool().buttonUp(0, true, null);
        medit.getInputState().setDragged(false);
      }
      // Leaving and re-entering refreshes the pointer state at the drop location.
      medit.pointerEnterExit(false);
      medit.pointerEnterExit(true);

      sketchPanel.updateControls();
      sketchPanel.repaint();

      Object data=null;
      try {
        // The file list flavour is optional, so either exception simply leaves data null and no
        // files are recorded.
        data=t.getTransferData(DataFlavor.javaFileListFlavor);
      } catch (IOException e) {
      } catch (UnsupportedFlavorException e) {
      }
      if (data!=null){
        Iterator<?> it=((List<?>)data).iterator();
        while (it.hasNext()){
          File f=(File)it.next();
          // Each dropped file is recorded as a recent file and as the load directory.
          sketchPanel.addRecentFileToUserSettings(f);
          sketchPanel.setLoadCwdToUserSettings(f);
        }
      }

      targetContext.dropComplete(true);
    } else {
      // The hourglass object doubles as the parent component of the error dialog.
      Component c = (Component) theDnD.getHourglass();
      JOptionPane.showMessageDialog(c, "Cannot import molecule from this object.", "Cannot drop", JOptionPane.ERROR_MESSAGE);
      targetContext.dropComplete(false);
      dtde.rejectDrop();
    }
  }


  private SketchCanvas getSketchCanvas() {
    return (SketchCanvas)theDnD.getComponent();
  }

  private SketchPanel getSketchPanel() {
    return (SketchPanel)theDnD.getMolPanel();
  }
}
