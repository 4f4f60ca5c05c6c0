package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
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
        current = i;
    }

    public MoleculeGraph getCurrentMolecule() {
        return molecules[current];
    }

    /**
     * Moves the atoms of all frames.
     */
    @Override
    public void transform(CTransform3D t, int opts, CTransform3D lt) {
        for (Molecule m : molecules) {
            m.transform(t);
        }
    }

    @Override
    public void updateBoundingRect(double[] r, CTransform3D t) {
        new MChemicalStruct(molecules[current]).updateBoundingRect(r, t);
    }
}
