/*
 * Wraps an Sgroup under the pointer without painting anything: highlightMe only returns the
 * incoming join, and there is no pointer position.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;

/**
 * contains an sgroup for highlighting
 */
public class SgroupPO  implements PointedObject  {
    private Sgroup sgroup;

    /**
     * Public and mutable, false by default; nothing in this class reads or sets it.
     */
    public boolean isDataLabelPointed = false;
    
    public SgroupPO(Sgroup sg) {
      sgroup = sg;
    }

    public Sgroup getSgroup() { return sgroup; }
    
    public MolJoin highlightMe(Graphics2D g, EditorTool so, MolJoin j, Molecule piece, MolPainter painter, EditorContext context) {
        return j; // join in progress
  }

    public Sgroup getContainedObject() {
      return sgroup;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        return null;
    }
    
    
}
