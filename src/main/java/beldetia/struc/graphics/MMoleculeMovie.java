package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * A sequence of molecules (for example conformers or the frames of a trajectory) of which one,
 * the current frame, is shown.
 */
public class MMoleculeMovie extends MObject {
    private static final long serialVersionUID = 1L;

    private Molecule[] molecules;
    private int current;

    /**
     * @param molecules the frames, at least one
     */
    public MMoleculeMovie(Molecule[] molecules) {
        // The array is copied so later changes to the caller's array do not swap frames. The
        // Molecule objects themselves are shared.
        this.molecules = molecules.clone();
    }

    /**
     * Returns the frames; the array is a copy.
     */
    public Molecule[] getMolecules() {
        return molecules.clone();
    }

    public int getCurrentIndex() {
        return current;
    }

    /**
     * Shows frame <code>i</code>.
     */
    public void setCurrentIndex(int i) {
        // No range check. An index outside 0 to length - 1 makes the next frame access throw
        // ArrayIndexOutOfBoundsException.
        current = i;
    }

    public MoleculeGraph getCurrentMolecule() {
        return molecules[current];
    }

    /**
     * The points are the atoms of the current frame.
     */
    @Override
    public int getPointCount() {
        return molecules[current].getAtomCount();
    }

    @Override
    public MPoint getPoint(int i) {
        // A wrapper of the current frame is built on each call, so the point always belongs to the
        // frame shown now.
        return new MChemicalStruct(molecules[current]).getPoint(i);
    }

    /**
     * Moves the atoms of all frames; if <code>lt</code> is not null, <code>t</code> is given in
     * its coordinate system.
     */
    @Override
    public void transform(CTransform3D t, int opts, CTransform3D lt) {
        // The transform is converted once and applied to every frame, so all frames move alike and
        // stay aligned.
        CTransform3D m = MChemicalStruct.inSystem(t, lt);
        for (Molecule mol : molecules) {
            mol.transform(m);
        }
    }
}
