package beldetia.marvin.common.swing;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.Serializable;

/**
 * What a Marvin panel does in drag and drop: {@link DnD} (the drag source and drop target of a
 * component) passes these events on to the panel's handler, which is serialized with it.
 */
public interface DnDHandler extends Serializable {

    /** The DnD object the handler works for. */
    void setDnD(DnD dnd);

    /** A drag starts from the component. */
    void dragGestureRecognized(DragGestureEvent e);

    /** Something is dragged over the component. */
    void dragOver(DropTargetDragEvent e);

    /** Something is dropped on the component. */
    void drop(DropTargetDropEvent e);

    /** A drag from the component ended. */
    void dragDropEnd(DragSourceDropEvent e);
}
