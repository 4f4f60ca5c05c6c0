/*
 * Base class for stepping through starting orientations of two molecules before alignment. A
 * subclass supplies constraints for each orientation; nextOrientation restores the saved
 * conformations and runs the quaternion alignment of the first molecule onto those constraints.
 * saveConformations must run before nextOrientation, since the restore writes back the arrays it
 * stores. Randomization resets both molecules and, for flexible ones, draws new dihedrals from a
 * fixed-seed generator.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

abstract class Orientation {
    AlignmentMolecule am1;
    AlignmentMolecule am2;
    QuaternionAlign qua;
    List<AlignmentConstraint> constr;
    boolean enableVis = true;
    public static final double WEIGHT = 10;
    /**
     * A fixed seed makes the sequence of random dihedrals the same on every run.
     */
    private final Random random = new Random(50);
    /**
     * Coordinate snapshots taken by saveConformations and restored by putConformations before each
     * orientation.
     */
    double[][] crd1;
    double[][] crd2;

    public Orientation(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        this.am1 = am1;
        this.am2 = am2;
        if (am1.getColoringScheme() != am2.getColoringScheme()) {
            throw new AlignmentException("Coloring Scheme mismatch. ");
        }

        if (!am1.isEnableTranslateAndRotate()) {
            throw new AlignmentException("First molecule is requested to be translated/rotated freely.");
        }

        qua = new QuaternionAlign();
        constr = new ArrayList<>();
    }

    /**
     * Add the next valid constraints.
     */
    public abstract boolean addConstraints();

    /**
     * Do the orientation which means adding constraints.
     * @throws AlignmentException 
     */
    public boolean nextOrientation() throws AlignmentException {
        // Constraints from the previous orientation are dropped first, so each orientation starts
        // from an empty list.
        constr.clear();
        if (!addConstraints()) {
            return false;
        }
        // Coordinates are restored before aligning, so every orientation starts from the same
        // saved conformations.
        putConformations();
        qua.align(constr, am1);
        return true;
    }

    /**
     * Back to the first orientation.
     */
    public abstract void reset();

    /**
     * Returns the list of constraints.
     */
    public List<AlignmentConstraint> getConstr() {
        return constr;
    }

    /**
     * Rigid molecules are only reset to their original coordinates; in both cases products, ring
     * centers and the iterator are refreshed afterwards.
     */
    private boolean randomize(AlignmentMolecule am1) {
        am1.resetToOriginalCoordinates();
        boolean b = false;
        if (!am1.isRigid()) {
            FlexibleMolecule flexible = (FlexibleMolecule) am1;
            flexible.randomizeDihedrals(random);
            flexible.updateConstraints();
            flexible.updateDihedrals();
            b = true;
        }
        am1.updateGaussianProducts();
        am1.updateRingCenters();
        am1.updateIterator();
        return b;
    }

    /**
     * Randomize and update the conformation of the molecules.
     * @return False if neither molecule is flexible, else true.
     */
    public boolean randomize() {
        // Both calls run before the result is combined, so the second molecule is randomized even
        // when the first is flexible.
        boolean b1 = randomize(am1);
        boolean b2 = randomize(am2);
        return b1 || b2;
    }

    public abstract boolean areConstraintsAddable();

    void saveConformations() {
        crd1 = MolGeom.arrayCopy(am1.getAllCrd());
        crd2 = MolGeom.arrayCopy(am2.getAllCrd());
    }

    /**
     * After restoring coordinates, a flexible molecule refreshes its constraints and dihedrals to
     * match them.
     */
    void putConformations() {
        am1.updateMyCoordinatesWith(crd1);
        am2.updateMyCoordinatesWith(crd2);
        if (!am1.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am1;
            fm.updateConstraints();
            fm.updateDihedrals();
        }
        if (!am2.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am2;
            fm.updateConstraints();
            fm.updateDihedrals();
        }
    }

    public AlignmentMolecule getAm1() {
        return am1;
    }

    public AlignmentMolecule getAm2() {
        return am2;
    }

    public abstract int getOrientationCount();

}
