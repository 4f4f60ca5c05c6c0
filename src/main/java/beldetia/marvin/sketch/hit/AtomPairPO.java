package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.graphicalobject.EFlow1SM;
import beldetia.marvin.sketch.tool.graphicalobject.EFlowSM;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 * The PointedObject describing an atom pair
 * 
 *
 */
public class AtomPairPO implements PointedObject {
    
    /**
     * Always holds exactly two atoms.
     */
    private transient MolAtom[] atoms = new MolAtom[2];
    
    /** The weights of the atoms in the atom pair.
     * With the weights defined, the getContainedObjectMPointerPos() will create an MAtomSetPoint with weights */
    private double[] weights;

    /**
     * Creates this AtomPairPO with two atoms
     * @param atomPair
     * @param pairWeights
     */
    public AtomPairPO(MolAtom[] atomPair, double[] pairWeights){
        // Only the first two entries are copied; extra entries are ignored, and a shorter array
        // throws ArrayIndexOutOfBoundsException.
        atoms[0] = atomPair[0];
        atoms[1] = atomPair[1];
        // Kept by reference, not copied.
        weights = pairWeights;
    }

    /**
     * Paints highlighting on this AtomPairPO
     */
    @Override
    public MolJoin highlightMe(Graphics2D g, EditorTool sm, MolJoin j, Molecule piece, MolPainter painter,
            EditorContext context) {
        // The pair is highlighted only for tools that can point to atom pairs.
        if(sm.canPointToAtomPair()){
            double sr = context.getStickDistance();
            painter.hilitAtomPair(atoms[0], atoms[1], sr, g);
        }
            
        // Electron flow tools also get the incipient bond preview, whether or not pair
        // highlighting ran.
        if(sm instanceof EFlowSM || sm instanceof EFlow1SM){
            painter.paintIncipientBond(g, atoms);
        }

      return j; // join in progress
    }

    @Override
    public MolAtom[] getContainedObject() {
        // Returns the internal array, so a caller's changes alter this object.
        return atoms;
    }

    @Override
    /** position of this object */
    public MPoint getContainedObjectMPointerPos() {
        MAtomSetPoint p = new MAtomSetPoint(atoms);
        p.setWeights(weights);
        return p;
    }
}
