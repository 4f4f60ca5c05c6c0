package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * The force field terms a flexible alignment uses: the torsion energy about a rotatable bond and
 * the nonbonded energy of two atoms, with their derivatives by the dihedral angle and by the
 * distance. Atoms are given by their indexes in the molecule passed to {@link #init}.
 */
interface ForceFieldInterface {

    /**
     * The atom indexes of every later call, and the rows given to setCoordinates, refer to this
     * molecule's atom order.
     */
    void init(Molecule m);

    /** The torsion energy about the bond a1-a2 (in that direction). */
    double dihedralEnergy(int a1, int a2);

    /** The derivative of {@link #dihedralEnergy} by the dihedral angle (per radian). */
    double dihedralGradient(int a1, int a2);

    /** The nonbonded energy of the two atoms. */
    double longRangeEnergy(int a1, int a2);

    /** The derivative of {@link #longRangeEnergy} by the distance of the atoms. */
    double longRangeGradient(int a1, int a2);

    /** Sets the atom coordinates, one {x, y, z} row per atom. */
    void setCoordinates(double[][] crd);
}
