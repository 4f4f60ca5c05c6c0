/*
 * Wraps a non-null graphical object under the pointer and highlights it when the active tool can
 * point to such objects; the incoming join is always passed through.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * contains an MObject for highlighting
 */
public class MObjectPO implements PointedObject {
    private transient MObject object;

    /**
     * A null object is refused here, so highlightMe and the getters never work with null.
     */
    public MObjectPO(MObject o) {
        if(o==null){
            throw new NullPointerException("MObjectPO cannot be constructed with a null MObject");
        }
        object = o;
    }

    public MolJoin highlightMe(Graphics2D g, EditorTool so, MolJoin j, Molecule piece, MolPainter painter, EditorContext context) {
        if(so.canPointToMObject()){
            painter.hilitObject(context.getDocument(), object, g);
        }
      return j; // join in progress
    }

    public MObject getContainedObject() {
      return object;
    }

    /**
     * Only objects that are themselves MPoint instances have a pointer position; any other object
     * yields null.
     */
    public MPoint getContainedObjectMPointerPos() {
        return object instanceof MPoint ? (MPoint)object : null;
    }
    
    public MObject getMObject() {
        return object;
    }
}
