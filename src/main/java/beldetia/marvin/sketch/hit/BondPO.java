/*
 * Wraps a bond under the pointer and, only when the active tool can point to bonds, highlights it
 * along with any extra Sgroup found for either end atom. The incoming join is always returned
 * unchanged. The pointer position is an atom-set point of the two bond atoms.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 * contains a bond for highlighting
 */
public class BondPO implements PointedObject {
    private transient MolBond bond;

    public BondPO(MolBond b) {
        bond = b;
    }

    public MolBond getBond() {
        return bond;
    }

    public MolJoin highlightMe(Graphics2D g, EditorTool so, MolJoin j, Molecule piece, MolPainter painter, EditorContext context) {
        if(so.canPointToBond()){
            double sr = context.getStickDistance();
            painter.hilitBond(context.getContainedMolecule(), bond, sr, g);

            if(bond != null){
                // Each end is looked up separately, so if the atoms lie in two different extra
                // Sgroups, both are highlighted. One Sgroup found for both ends is painted twice.
                Sgroup hsg = MoleculeRelatedUtilities.getExtraSgroup(bond.getAtom1(), context.getContainedMolecule());
                if(hsg != null){
                    painter.hilitSgroup(context.getContainedMolecule(), hsg, g);
                }
                hsg = MoleculeRelatedUtilities.getExtraSgroup(bond.getAtom2(), context.getContainedMolecule());
                if(hsg != null){
                    painter.hilitSgroup(context.getContainedMolecule(), hsg, g);
                }
            }
        }
      return j; // join in progress
    }

    public MolBond getContainedObject() {
      return bond;
    }

    /**
     * Needs a non-null bond; the point lists atom 1 first and atom 2 second.
     */
    public MPoint getContainedObjectMPointerPos() {
        MolAtom[] atomArray = new MolAtom[2];
        atomArray[0] = bond.getAtom1();
        atomArray[1] = bond.getAtom2();
        return new MAtomSetPoint(atomArray);
    }
}
