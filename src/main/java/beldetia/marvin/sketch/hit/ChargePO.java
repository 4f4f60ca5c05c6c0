/*
 * Wraps an atom so that its charge, not the atom itself, is highlighted under the pointer. It uses
 * the same floating-object guard as AtomPO and returns null once it paints. When it skips, it
 * returns the incoming join. Its pointer position is an atom-set point of the atom.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 * contains an atom for highlighting its charge
 */
public class ChargePO  implements PointedObject {
    private final MolAtom atom;

    public ChargePO(MolAtom a) {
        super();
        atom = a;
    }

    public MolJoin highlightMe(Graphics2D g, EditorTool tool, MolJoin j, Molecule piece, MolPainter painter, EditorContext context) {
        if(piece!=null && !MoleculeDrawingUtil.isBond(piece) && tool.isFloatingObjectPainted() && (j==null || !MoleculeDrawingUtil.isAtom(piece))){
            return j; // join in progress
        }
        // The charge highlight is drawn against the whole document rather than the contained
        // molecule.
        painter.hilitCharge(atom, context.getDocument(), g);
        return null; // no join
    }

    public MolAtom getContainedObject() { return atom; }

    public MPoint getContainedObjectMPointerPos() {
      MolAtom[] atomArray = new MolAtom[1];
      atomArray[0] = atom;
      return new MAtomSetPoint(atomArray);
    }
}
