package beldetia.calculations;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.charges.Polarizability;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Effective polarizabilities of the atoms of a molecule (&Aring;<sup>3</sup>): the atomic
 * polarizabilities of the atom and its hydrogens, and of the other atoms damped by their
 * topological distance (Gasteiger and Hutchings; the CDK's calculation).
 */
public class AtomPolarizability {

    /** The largest topological distance of atoms taken into account. */
    private static final int SPHERE_LIMIT = 100;

    private final IAtomContainer container;
    private final Polarizability calculator = new Polarizability();

    public AtomPolarizability(Molecule mol) {
        // The conversion is done once, and every calculate() call reads this container.
        container = CdkConverter.toCdk(mol, false);
    }

    /** The effective polarizability of the atom with the given index. */
    public double calculate(int atom) {
        // Atoms farther than SPHERE_LIMIT bonds away are left out of the damped sum.
        return calculator.calculateGHEffectiveAtomPolarizability(container, container.getAtom(atom), SPHERE_LIMIT, true);
    }
}
