/*
 * Wraps a single atom under the pointer and paints its highlight, plus the highlight of any extra
 * Sgroup the utility finds for that atom. When a floating object is being joined, it paints
 * nothing and returns the incoming join; after painting it returns null. The pointer position is
 * an atom-set point holding just this atom.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 * contains an atom for highlighting
 */
public class AtomPO implements PointedObject {
    private transient MolAtom atom;

    public AtomPO(MolAtom a) { atom=a; }

    public MolJoin highlightMe(Graphics2D g, EditorTool sm, MolJoin j, Molecule piece, MolPainter painter, EditorContext context) {
        // Painting is skipped when the piece is not a bond, the tool paints a floating object, and
        // either no join exists yet or the piece is not an atom.
        if(piece!=null && !MoleculeDrawingUtil.isBond(piece) && sm.isFloatingObjectPainted() && (j==null || !MoleculeDrawingUtil.isAtom(piece))){
            return j; // join in progress
        }
        //check, if it is an extrasgroup 
        Sgroup hsg = MoleculeRelatedUtilities.getExtraSgroup(atom, context.getContainedMolecule());

        //highlighting the extrasgroup needed
        if ( hsg!=null ) {
            painter.hilitSgroup(context.getContainedMolecule(), hsg, g);
        }

        double sr = context.getStickDistance();
        painter.hilitAtom(atom, sr, g);
        return null; // no join 
    }

    public MolAtom getAtom() { return atom; }
    public MolAtom getContainedObject() { return atom; }
    public MPoint getContainedObjectMPointerPos() {
        MolAtom[] atomArray = new MolAtom[1];
        atomArray[0] = atom;
        return new MAtomSetPoint(atomArray);
    }
}
