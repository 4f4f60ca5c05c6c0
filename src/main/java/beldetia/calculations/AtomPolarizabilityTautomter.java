package beldetia.calculations;

import beldetia.marvin.io.formats.smiles.CdkConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.charges.Polarizability;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Atomic parameters of the molecular polarizability estimate of the canonical tautomer scoring,
 * which follows Miller's additive model: &alpha; = 4 (&Sigma; &tau;<sub>A</sub>)<sup>2</sup> /
 * N, the sum of the atomic hybrid components &tau; squared over the number of electrons N. The
 * component of an atom is taken from its atomic polarizability by element and hybridization (the
 * CDK's Kang-Jhon table): &tau; = (&alpha;<sub>A</sub> N<sub>A</sub> / 4)<sup>1/2</sup>, which
 * gives 0.31 for hydrogen, the value the scoring adds for each implicit hydrogen.
 */
public class AtomPolarizabilityTautomter {

    private final Molecule mol;
    private final IAtomContainer container;
    private final Polarizability polarizability = new Polarizability();

    /** @param charge the charge calculation of the molecule whose atoms are scored */
    public AtomPolarizabilityTautomter(Charge charge) {
        mol = charge.getMolecule();
        container = CdkConverter.toCdk(mol, false);
    }

    /**
     * The parameters of the atom: [0] its hybrid component &tau; (&Aring;<sup>3/2</sup>), [1] its
     * number of electrons.
     */
    public double[] getPolarizabilityParameter(int atom) {
        // Electrons are the atomic number minus the charge, so N+ (7, +1) gives 6. The result is
        // clamped at 0.
        int electrons = Math.max(0, mol.getAtom(atom).getAtno() - mol.getAtom(atom).getCharge());
        double alpha = polarizability.getPolarizabilitiyFactorForAtom(container, container.getAtom(atom));
        // For example, alpha 1.0 with 4 electrons gives tau = sqrt(1.0 * 4 / 4) = 1.0. A negative
        // alpha is taken as 0 so that the root is never NaN.
        return new double[] {Math.sqrt(Math.max(0, alpha) * electrons / 4), electrons};
    }
}
