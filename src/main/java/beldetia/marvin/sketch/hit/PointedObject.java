package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * An object under the pointer that can paint its own highlighting.
 * @see AtomPO
 */
public interface PointedObject {
    /**
     * Implementations return the passed join while a join is in progress, and null when none
     * follows from the pointed object.
     */
    public MolJoin highlightMe(Graphics2D g, EditorTool tool, MolJoin j, Molecule piece, 
            MolPainter painter, EditorContext context);

    public Object getContainedObject();
    /**
     * May return null for objects that have no pointer position.
     */
    public MPoint getContainedObjectMPointerPos();
}
